/*
 * Carries crawler settings (credentials, timeouts, trimming flags, start links, LDAP options) as
 * public fields filled by the constructor. getLdapUrl joins the LDAP fields into a URL string.
 */
package crawler.common.sharepoint.wrapper;

public class SharepointPropertiesWrapper {
	public String username;
	public String password;
	public String domain;
	public boolean avoidSslHostnameVerification;
	/**
	 * Milliseconds; SharepointResponseWrapper.waitForResponse waits at most this long.
	 */
	public long servicesTimeout;
	public boolean securityTrimming;
	public boolean spSecurityTrimming;	
	public String[] startLinks;
	public boolean diagnosticMode;
	public boolean logSoapMessages;
	public boolean replaceInvalidXmlEntities;
	public String ldapHost;
	public int ldapPort;
	public String ldapSearchBase;
	public String ldapReadGroupType;
	public boolean ldapSsl;
	public boolean enableHttpHeadersDebugging;
	public boolean removePrePendedIds;
	
	/**
	 * Argument order differs from field order: ldapReadGroupType comes before ldapSearchBase, and
	 * both are Strings, so swapping them still compiles.
	 */
	public SharepointPropertiesWrapper(String username, String password,
			String domain, boolean avoidSslHostnameVerification, long servicesTimeout,
			boolean securityTrimming, boolean spSecurityTrimming, String[] startLinks,
			boolean diagnosticMode, boolean logSoapMessages, boolean replaceInvalidXmlEntities, 
			String ldapHost, int ldapPort, 
			String ldapReadGroupType, String ldapSearchBase, boolean ldapSsl, 
			boolean enableHttpHeadersDebugging, boolean removePrePendedIds) {
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.avoidSslHostnameVerification = avoidSslHostnameVerification;
		this.servicesTimeout = servicesTimeout;
		this.securityTrimming = securityTrimming;
		this.spSecurityTrimming = spSecurityTrimming;
		this.startLinks = startLinks;
		this.diagnosticMode = diagnosticMode;
		this.logSoapMessages = logSoapMessages;
		this.ldapHost = ldapHost;
		this.ldapPort = ldapPort;
		this.ldapReadGroupType = ldapReadGroupType;
		this.ldapSearchBase = ldapSearchBase;
		this.ldapSsl = ldapSsl;
		this.enableHttpHeadersDebugging = enableHttpHeadersDebugging;
		this.removePrePendedIds = removePrePendedIds;
		this.replaceInvalidXmlEntities = replaceInvalidXmlEntities;
	}
	
	public String getLdapUrl() {
		String url = "";
		
		if (ldapSsl)
			url += "ldaps://";
		else
			url += "ldap://";
		
		url += ldapHost;
		
		if (ldapPort > 0)
			url += ":" + ldapPort;
		
		return url;
	}
	
}
