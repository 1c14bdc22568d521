/*
 * Read-only holder for a status number and a nested Config that carries a url, its md5, a version,
 * a type and notice text. Every field here has only a getter, except version.
 */
package com.quadatix.mirror.plugin.bean;

/**
 * The server's answer to the VM-config request.
 */
public class VmConfigBean {

    private int status;
    private Config config;

    public int getStatus() {
        return status;
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {
        private String url;
        private String md5;
        private int version;
        private int type;
        private String noticeContent;

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }

        public int getVersion() {
            return version;
        }

        /**
         * The only setter in either class, so a caller can overwrite the version after the object
         * has been filled.
         */
        public void setVersion(int version) {
            this.version = version;
        }

        public int getType() {
            return type;
        }

        public String getNoticeContent() {
            return noticeContent;
        }
    }
}
