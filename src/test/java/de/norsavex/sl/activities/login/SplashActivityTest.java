package de.norsavex.sl.activities.login;

import org.junit.Test;

import de.norsavex.sl.AppTestBase;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void freshInstallReachesLogin() throws Exception {
        launch();
        next(LoginActivity.class);
    }
}
