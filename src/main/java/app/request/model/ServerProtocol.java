package app.request.model;

/**
 * Each prefix already ends in "://", so only the host and path need to be appended.
 */
public  enum ServerProtocol {
	ServerProtocolHTTPS(0, "https://"),
	ServerProtocolHTTP(1,"http://"),
	ServerProtocolWSS(2,"wss://");
	public String getPrefix() {
		return prefix;
	}
	private String prefix;
	ServerProtocol(int i,String prefix) {
		this.prefix = prefix;
	}
}
