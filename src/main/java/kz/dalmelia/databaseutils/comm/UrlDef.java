/*
 * Holds an address either as a plain url or as a url with system, protocol and port. isSimple
 * tells the two forms apart, and the package-private getters return the parts.
 */
package kz.dalmelia.databaseutils.comm;

public class UrlDef {
	private boolean simple = true;
	private String url;
	private String system;
	private String protocol;
	private int port;
	public UrlDef(String url) {
		simple = true;
		this.url=url;
	}
	public UrlDef(String url, String system, String protocol, int port) {
		simple = false;
		this.url=url;
		this.system=system;
		this.protocol=protocol;
		this.port=port;
	}
	boolean isSimple() {
		return simple;
	}
	String getUrl() {
		return url;
	}
	String getSystem() {
		return system;
	}
	int getPort() {
		return port;
	}
	String getProtocol() {
		return protocol;
	}
}
