package com.dranodex.secapps.start;

import com.dranodex.crypto.MifareTag;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app from its launcher activity under Robolectric and prints the screen, then
 * runs a script of user actions (-Dscript=FILE or the first argument) and prints the screen after
 * each line. Not a test: surefire's includes do not match it; run it with
 *   mvn -q test-compile exec:exec@start -Dscript=scripts/menus.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = MifareTag.TagTechnology.class)
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("script", args[0]);
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppRun run = AppRun.boot();
        try {
            System.out.print(run.screen());
            String path = System.getProperty("script", "");
            if (path.isEmpty()) {
                return;
            }
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                System.out.println("> " + trimmed);
                if (!trimmed.startsWith("#")) {
                    try {
                        System.out.print(run.exec(trimmed));
                    } catch (AppRun.ScriptException e) {
                        System.out.println("?? " + e.getMessage());
                    }
                }
            }
        } finally {
            run.close();
        }
    }
}
