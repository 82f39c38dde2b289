/*
 * Wraps the QR reply's data object. getData() returns null until it is set, and QrBean holds only
 * the image link as a string.
 */
package com.meltabex.station01.entity;

/** Reply of get_qrcode: data.qr_url, the QR code's image. */
public class SingleData extends BaseResData {
    private QrBean data;

    public QrBean getData() {
        return data;
    }

    public void setData(QrBean data) {
        this.data = data;
    }

    public static class QrBean {
        private String qr_url;

        public String getQr_url() {
            return qr_url;
        }

        public void setQr_url(String qr_url) {
            this.qr_url = qr_url;
        }
    }
}
