/*
 * Holds fixed values of the SDK; RequestPath gives each account-server endpoint a path string
 * starting with a slash, read through getPath.
 */
package cc.selvozo.linkaccount.util;

public class Constants {

    /**
     * Request paths of the account servers.
     */
    public enum RequestPath {
        CONFIG_INFO("/api/config/info"),
        DOMAIN_IP("/api/domain/ip"),
        LOG_REPORT("/api/log/report"),
        ACCURATE_INFO("/api/accurate/info");

        private final String path;

        RequestPath(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
