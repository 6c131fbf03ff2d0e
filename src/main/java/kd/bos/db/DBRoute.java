package kd.bos.db;

/**
 * Names the database a statement runs on. Every route of this project resolves to the one
 * database that the settings name (see {@link DB}).
 */
public class DBRoute {

	/**
	 * The route the global id sequence is read through.
	 */
	public static final DBRoute meta = new DBRoute("meta");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}
}
