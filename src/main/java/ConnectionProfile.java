/**
 * The connection profile that the connection settings page (page code 17458) shows and edits: the
 * address it connects through and the proxies of its HTTPS and socket connections. App keeps one,
 * saved with the settings.
 */
public final class ConnectionProfile {
    public String url = "";
    public String socksProxy = "";
    public String proxy = "";
    public String httpsProxy = "";
    /** False until the profile has been set up once. */
    public boolean configured;

    /**
     * Later calls keep a proxy set through setProxy; only the first setup, or a call with first
     * true, replaces it.
     */
    public void configure(String url, String socksProxy, String httpsProxy, String proxy, boolean first) {
        this.url = url;
        this.socksProxy = socksProxy;
        this.httpsProxy = httpsProxy;
        if (first || !configured) {
            this.proxy = proxy;
        }
        configured = true;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getHttpsProxy() {
        return httpsProxy;
    }
}
