package com.authentication;

/* Stand-in for the sign-in library's com.authentication.UserDetails: the signed-in user, kept in the session as "user". */
public class UserDetails {

	private final String userId;
	private final String emailId;
	private final String firstName;
	private final Organization organization;

	public UserDetails(String userId, String emailId, String firstName, Organization organization) {
		this.userId = userId;
		this.emailId = emailId;
		this.firstName = firstName;
		this.organization = organization;
	}

	public String getUserId() {
		return userId;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getFirstName() {
		return firstName;
	}

	public Organization getOrganization() {
		return organization;
	}
}
