/* Stand-in of the host platform: the web addresses of this deployment, from the "domain.contextUrl" setting (this machine by default). */
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
