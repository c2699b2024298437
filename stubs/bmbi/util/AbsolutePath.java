package bmbi.util;

/*
 * Stand-in for the maker's bmbi.util.AbsolutePath (outside library, not in this source).
 * The project holds the same class as com.bramezo.web.utils.AbsolutePath; this one hands on to it,
 * so both names share one webapp root path.
 */
public class AbsolutePath {

	private static final AbsolutePath instance = new AbsolutePath();

	private AbsolutePath() {
	}

	public static AbsolutePath getInstance() {
		return instance;
	}

	public void setPath(String path) {
		com.bramezo.web.utils.AbsolutePath.getInstance().setPath(path);
	}

	public String getPath() {
		return com.bramezo.web.utils.AbsolutePath.getInstance().getPath();
	}
}
