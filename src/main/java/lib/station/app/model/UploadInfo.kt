package lib.station.app.model

/** A media message waiting for its upload: local [msgId], [title] (the other user or the group), the file's [path], the chat [type] and the [contentType]. */
class UploadInfo(val msgId: String, val title: String, val path: String, val type: String, val contentType: String)
