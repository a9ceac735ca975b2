/*
 * Prepares an Android build for a plain JVM test run in three steps: unpack AAR archives, run
 * aapt, then compile a shared native library with gcc. The steps must run in this order, because
 * aapt needs the resource directories and package names that unpack collects into two shared
 * lists. Every external tool goes through run, which streams the tool's output to the console and
 * throws on a non-zero exit, so the first failing tool stops the build.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin): java build/AndroidBuild.java TARGET FRAMEWORK_RES_APK
 * 1. unpacks the AARs that maven-dependency-plugin copied into TARGET/aars/main and TARGET/aars/test:
 *    their classes into TARGET/classes and TARGET/test-classes, their res/ into TARGET/aar-res;
 * 2. runs Debian's aapt: R for this package and for each AAR package with resources, and
 *    TARGET/resources.ap_, which Robolectric reads;
 * 3. builds the native stand-in stubs/kingid_authen.c with gcc into TARGET/native/libkingid_authen.so.
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        // args[0] is the build directory and args[1] is the framework resource APK that aapt
        // receives with -I; a missing argument throws ArrayIndexOutOfBoundsException before
        // anything is written.
        Path target = Path.of(args[0]);
        String frameworkRes = args[1];
        List<String> resDirs = new ArrayList<>();
        List<String> extraPackages = new ArrayList<>();
        // Main AARs go into classes and test AARs into test-classes, but both calls fill the same
        // resDirs and extraPackages lists, so test-only resources also reach the single aapt run.
        unpack(target.resolve("aars/main"), target.resolve("classes"), target, resDirs, extraPackages);
        unpack(target.resolve("aars/test"), target.resolve("test-classes"), target, resDirs, extraPackages);

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m makes aapt create package directories under the -J output, -f overwrites earlier
        // output, and --auto-add-overlay lets a later -S directory add resources missing from
        // earlier ones instead of failing.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes, "-S", "src/main/res"));
        // The -S order is the order of resDirs: src/main/res first, then the main AARs sorted by
        // file name, then the test AARs.
        for (String dir : resDirs) {
            aapt.add("-S");
            aapt.add(dir);
        }
        // --extra-packages takes a colon-separated list; with no AAR packages the list is empty
        // and join yields an empty argument.
        aapt.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", extraPackages)));
        run(aapt);

        Path nativeDir = target.resolve("native");
        Files.createDirectories(nativeDir);
        String javaHome = System.getProperty("java.home");
        // The two JDK include directories provide jni.h and its platform header to the C file; the
        // include/linux path assumes a Linux JDK layout.
        run(List.of("gcc", "-shared", "-fPIC", "-O2", "-I" + javaHome + "/include", "-I" + javaHome + "/include/linux",
                "-o", nativeDir.resolve("libkingid_authen.so").toString(), "stubs/kingid_authen.c", "-lpthread"));
    }

    static void unpack(Path aars, Path classes, Path target, List<String> resDirs, List<String> extraPackages)
            throws IOException {
        if (!Files.isDirectory(aars)) {
            return;
        }
        Files.createDirectories(classes);
        List<Path> files;
        try (var stream = Files.list(aars)) {
            files = stream.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : files) {
            // Removes only a trailing .aar, so core-1.0.aar becomes core-1.0 and each archive's
            // resources get their own directory.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = target.resolve("aar-res").resolve(name).resolve("res");
            boolean hasRes = false;
            String manifest = "";
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String entryName = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    if (entryName.equals("classes.jar") || (entryName.startsWith("libs/") && entryName.endsWith(".jar"))) {
                        unzip(zip.getInputStream(entry), classes);
                    } else if (entryName.startsWith("res/")) {
                        // res.getParent() is aar-res/<name>, and entryName already starts with
                        // res/, so res/values/values.xml lands at
                        // aar-res/<name>/res/values/values.xml.
                        copy(zip.getInputStream(entry), res.getParent().resolve(entryName));
                    } else if (entryName.equals("R.txt")) {
                        // getSize returns -1 when the size is unknown, and that counts as no
                        // resources.
                        hasRes = entry.getSize() > 0;
                    } else if (entryName.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(entry).readAllBytes());
                    }
                }
            }
            // Only archives that copied at least one file under res/ get an -S directory, because
            // the directory exists only after copy created it.
            if (Files.isDirectory(res)) {
                resDirs.add(res.toString());
            }
            // Takes the first package="..." attribute in the manifest text. An archive without a
            // manifest leaves the text empty, so it adds no package even when its R.txt is
            // non-empty.
            Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (hasRes && matcher.find()) {
                extraPackages.add(matcher.group(1));
            }
        }
    }

    /**
     * Reads the whole jar into memory first, because the input is an entry stream of the outer
     * ZipFile and a nested zip cannot be opened as a file. Only .class files are copied, keeping
     * their package paths, and module-info.class is skipped.
     */
    static void unzip(InputStream jar, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar.readAllBytes()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (!entry.isDirectory() && name.endsWith(".class") && !name.endsWith("module-info.class")) {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // copy stops there and the next getNextEntry continues with the following
                    // entry.
                    copy(in, into.resolve(name));
                }
            }
        }
    }

    /**
     * Parent directories are created as needed and an existing file is replaced, so a rerun of the
     * build or a class held by two archives ends with the last copy written.
     */
    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static void run(List<String> command) throws IOException, InterruptedException {
        // inheritIO sends the tool's standard output and errors to this process's console.
        Process process = new ProcessBuilder(command).inheritIO().start();
        // waitFor blocks until the tool exits; any non-zero exit aborts the build with the full
        // command line in the message.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }
}
