/*
 * Checks three rules of the update job against the stub server. Api.validDownload must accept only
 * two address forms. Api.downloadTo must leave neither the target nor its ".part" file behind when
 * a download fails, and keep exactly the served bytes when it succeeds. checkForUpdate(false) must
 * send no request within six hours of updateCheckedAt and one after that, while
 * checkForUpdate(true) requests regardless.
 */
package cn.ixralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.ixralio.stub.TestRoutes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the update job rests on: download addresses, size checks, the six-hour automatic check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    @Test public void downloadAddresses() {
        // Two accepted forms: a bare file name ending in .apk directly under /downloads/, or an
        // https address on the release host under /ixralio-releases/.
        for (String good : new String[]{"/downloads/ixralio-23.apk", "/downloads/a_b-1.2.apk", "https://release-files.example/ixralio-releases/ixralio-23.apk"})
            assertTrue(good, Api.validDownload(good));
        // Each rejected case breaks one part of those forms: a ".." step, a non-apk name, a
        // subfolder, a protocol-relative host, plain http, a port, user info, a query, a fragment,
        // another host or another folder.
        for (String bad : new String[]{"/downloads/../secret.apk", "/downloads/a.zip", "/downloads/sub/a.apk", "//evil.example/downloads/a.apk",
                "http://release-files.example/ixralio-releases/a.apk", "https://release-files.example:8443/ixralio-releases/a.apk",
                "https://user@release-files.example/ixralio-releases/a.apk", "https://release-files.example/ixralio-releases/a.apk?x=1",
                "https://release-files.example/ixralio-releases/a.apk#x", "https://other.example/ixralio-releases/a.apk", "https://release-files.example/other/a.apk"})
            assertFalse(bad, Api.validDownload(bad));
    }

    @Test public void sizeChecksLeaveNoPartialFile() throws Exception {
        // Publishes 1000 bytes, each set to 1, which the calls below fetch as
        // /downloads/rules-1.apk.
        Harness.stub().publishRelease("rules-1", UpdateTest.apk(1000, (byte) 1), 1, "0.0.1", "");
        Api api = new Api(new SessionStore(Harness.loginScreen()));
        // The ".part" file is the target path plus ".part", and the assertions check that it is
        // gone after each attempt.
        File target = new File(Files.createTempDirectory("update").toFile(), "a.apk"), partial = new File(target.getPath() + ".part");
        // An expected size of 999 against the 1000 bytes served fails with the size-mismatch
        // message.
        IOException wrong = assertThrows(IOException.class, () -> api.downloadTo("/downloads/rules-1.apk", target, 999, 5000, (done, all) -> {}));
        assertEquals("更新包大小与版本信息不符，请重新检查更新", wrong.getMessage());
        // The size is right here, but 500 in place of 5000 still makes the download throw.
        assertThrows(IOException.class, () -> api.downloadTo("/downloads/rules-1.apk", target, 1000, 500, (done, all) -> {}));
        assertFalse(partial.exists() || target.exists());
        // With 1000 and 5000 the download succeeds and leaves only the 1000-byte target.
        api.downloadTo("/downloads/rules-1.apk", target, 1000, 5000, (done, all) -> {});
        assertEquals(1000, target.length());
        assertFalse(partial.exists());
    }

    @Test public void automaticCheckEverySixHours() throws Exception {
        MainActivity activity = Harness.home("六小时");
        // Wraps the stub's own GET /api/app/update route, so checks[0] counts each request that
        // reaches it.
        int[] checks = TestRoutes.count(Harness.stub(), "GET", "/api/app/update");
        // Five hours ago is inside the six-hour window, so no request is sent.
        activity.updateCheckedAt = System.currentTimeMillis() - 5 * 3600_000L;
        activity.checkForUpdate(false);
        Harness.settle(activity);
        assertEquals(0, checks[0]);
        // Six hours and one second ago is past the window, so exactly one request is sent.
        activity.updateCheckedAt = System.currentTimeMillis() - 6 * 3600_000L - 1000;
        activity.checkForUpdate(false);
        Harness.settle(activity);
        assertEquals(1, checks[0]);
        // Passing true ignores the window: right after the previous check, a request still goes
        // out.
        activity.checkForUpdate(true);
        Harness.settle(activity);
        assertEquals(2, checks[0]);
    }
}
