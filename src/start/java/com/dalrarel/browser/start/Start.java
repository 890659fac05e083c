package com.dalrarel.browser.start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the browser on its host here, Robolectric: README.md tells the command and its steps.
 * The arguments go to StartRun, which runs inside Robolectric's sandbox.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        // The arguments travel to the sandbox in one system property, joined with the unit
        // separator; StartRun splits on the same character, so an argument holding it would arrive
        // split in two.
        System.setProperty("start.args", String.join("\u001f", args));
        // What the app and Robolectric log goes to a file; the screen gets what the start prints.
        File log = new File(new File(System.getProperty("start.screenshots", "target/screenshots")).getParentFile(), "start.log");
        // Set before the runner starts, so what Robolectric prints while setting up also goes to
        // the file.
        System.setErr(new PrintStream(new FileOutputStream(log), true, "UTF-8"));
        System.out.println("[start] 日志: " + log.getCanonicalPath());
        RunNotifier notifier = new RunNotifier();
        Result result = new Result();
        notifier.addListener(result.createListener());
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure failure) {
                System.out.println("[start] 出错:");
                failure.getException().printStackTrace(System.out);
            }
        });
        // Runs StartRun's one test inside the sandbox. A failure reaches the screen only through
        // the listener above.
        new RobolectricTestRunner(StartRun.class).run(notifier);
        System.out.flush();
        // Robolectric's main looper thread never ends by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
