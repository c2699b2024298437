package com.authentication;

/* Stand-in for the sign-in library's com.authentication.Organization: the organisation a user signed in to. */
public class Organization {

	private final String orgId;
	private final String orgName;

	public Organization(String orgId, String orgName) {
		this.orgId = orgId;
		this.orgName = orgName;
	}

	public String getOrgId() {
		return orgId;
	}

	public String getOrgName() {
		return orgName;
	}
}
