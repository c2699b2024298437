package com.authentication;

import com.bramezo.web.utils.AbsolutePath;

/* Stand-in for the sign-in library's com.authentication.AbsolutePathResolver: the webapp's root folder. */
public class AbsolutePathResolver {

	private static AbsolutePathResolver instance;

	public AbsolutePathResolver() {
		instance = this;
	}

	public static AbsolutePathResolver getInstance() {
		return instance == null ? new AbsolutePathResolver() : instance;
	}

	public String getAbsolutePath() {
		return AbsolutePath.getInstance().getPath();
	}
}
