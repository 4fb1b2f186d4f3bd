package com.cyvatix;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.modules.others.MemoDraft;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.JijiServer;

/** What the tests of several jobs share: the diary's tables, the stand-in server and the SD card, a wait. */
public class TestUtils {

	static DatabaseHelper db() {
		return DatabaseHelper.getInstance(JijiApp.getContext());
	}

	/** The helper and the draft outlive a test in this sandbox: each test starts empty. */
	static void emptyDiary() {
		db().clear();
		MemoDraft.getInstance().clear();
	}

	/** The stand-in server, started once for the whole run. */
	static JijiServer server() throws IOException {
		return JijiServer.start(Integer.getInteger("jiji.port"));
	}

	/** The stand-in server, and the SD card mounted that the app's /sdcard/5jiji paths need. */
	static void serverAndCard() throws IOException {
		server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper, frames included, until cond holds, while the background threads work. */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue(cond.call());
	}
}
