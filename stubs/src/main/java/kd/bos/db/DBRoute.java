// Stand-in for the platform's database route; every route leads to the one in-memory database here.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
