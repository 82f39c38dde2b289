package app.ui.banner

/** A list item that can be a section header of a SelectionAdapter (isHorizontal true). */
interface SectionItem {
    val isHorizontal: Boolean
}
