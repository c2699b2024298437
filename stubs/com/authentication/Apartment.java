package com.authentication;

/* Stand-in for the sign-in library's session "apartment": the organisation the session works in. */
public class Apartment {

	private final String organizationId;

	public Apartment(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getOrganizationId() {
		return organizationId;
	}
}
