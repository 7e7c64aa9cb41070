package com.dorretec.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.os.Looper;
import com.dorretec.android.share.ShareUtil;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the ad server stand-in on a fresh folder, with ShareUtil.Domain pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	protected AdServer server;
	protected Activity activity;

	@Before
	public void startServer() throws IOException {
		server = AdServer.start(folder.getRoot(), 0);
		ShareUtil.Domain = server.url();
		ShareUtil.mversion = 1;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Writes the stand-in's answer for a path, with header lines in its .head file. */
	protected void answer(String path, String body, String... headers) throws IOException {
		write(path, body.getBytes(UTF_8));
		if (headers.length > 0) {
			write(path + ".head", String.join("\n", headers).getBytes(UTF_8));
		}
	}

	protected void write(String path, byte[] data) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** Runs the main looper, its clock 10 ms a step, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the stand-in to log a request that starts with the given path, and gives it. */
	protected String request(String path) {
		String[] found = new String[1];
		waitFor(() -> (found[0] = logged(path)) != null);
		return found[0];
	}

	protected String logged(String path) {
		for (String request : server.requests()) {
			if (request.startsWith(path)) {
				return request;
			}
		}
		return null;
	}

	protected static byte[] png() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
