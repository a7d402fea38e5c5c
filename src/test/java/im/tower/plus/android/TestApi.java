package im.tower.plus.android;

import java.io.IOException;

import apistub.ApiServer;
import im.tower.plus.android.data.Team;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.util.LoginUtils;

/**
 * Shared test setup: one API stand-in per test JVM on 127.0.0.1, the app's settings (host, client
 * id and secret) pointing at it before the app's network client is first built, and sign-in
 * through the app's own login.
 */
public final class TestApi {
    private static ApiServer server;

    private TestApi() {
    }

    public static synchronized ApiServer server() {
        if (server == null) {
            System.setProperty("api.safety.x", "test-client-id");
            System.setProperty("api.safety.y", "test-client-secret");
            try {
                server = ApiServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("tower.host", server.baseUrl());
        }
        return server;
    }

    /** Signs in with the app's password login and selects the team, as the launchpad does. */
    public static void signIn(String email, String password, String teamId) {
        server();
        TowerRepositoryImpl repository = TowerRepositoryImpl.getInstance();
        repository.login(email, password, "").blockingFirst();
        for (Team team : repository.getTeam().blockingFirst()) {
            if (team.getId().equals(teamId)) {
                LoginUtils.getInstance().selectedTeam(team);
            }
        }
    }
}
