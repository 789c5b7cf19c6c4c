/*
 * Gets a plain Java build ready for Android code: each AAR in target/aars is rewritten to androidx
 * by Jetifier only if its classes mention the old support packages, then unpacked, and the package
 * file that unpack writes marks it as done so later runs skip both steps. Every run still gathers
 * each library's package and res folder into one aapt command, which runs only when something
 * under src/main outside java is newer than the last resources.ap_. All AARs unpack their classes
 * into one shared folder, so a later jar overwrites a same-named class, and sorting the AARs keeps
 * that order the same on every run.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Runs before compiling (see pom.xml): rewrites the pre-androidx AARs in target/aars to androidx,
 * unpacks every AAR's classes into target/classes and its res into target/aar-res/NAME, then lets
 * Debian's aapt make R (app and libraries) and target/resources.ap_ for Robolectric.
 * Arguments: aapt command, framework-res.apk.
 */
public class Prepare {

    public static void main(String[] args) throws Exception {
        Path target = Path.of("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path aarRes = Files.createDirectories(target.resolve("aar-res"));
        List<String> packages = new ArrayList<>();
        // args[0] is the aapt executable and args[1] the framework resources given with -I; -m
        // makes the package folders under -J, and --auto-add-overlay lets library res add
        // resources the app lacks.
        List<String> command = new ArrayList<>(List.of(args[0], "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[1], "-S", "src/main/res"));
        File[] aars = target.resolve("aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        java.util.Arrays.sort(aars);
        for (File aar : aars) {
            String name = aar.getName().replace(".aar", "");
            Path dir = aarRes.resolve(name);
            // The package file marks an AAR as already unpacked; deleting its aar-res folder
            // forces a fresh jetify and unpack.
            if (!Files.exists(dir.resolve("package"))) {
                File source = usesSupportLibrary(aar) ? jetify(aar, target) : aar;
                unpack(source, classes, dir);
            }
            // Read on every run, cached or not, because --extra-packages needs the package of
            // every library.
            packages.add(Files.readString(dir.resolve("package")).trim());
            if (Files.isDirectory(dir.resolve("res"))) {
                command.add("-S");
                command.add(dir.resolve("res").toString());
            }
        }
        Path gen = Files.createDirectories(target.resolve("generated-sources/r"));
        Path apk = target.resolve("resources.ap_");
        // Editing only a .java file leaves resources.ap_ newer than everything checked, so aapt is
        // skipped; any change to the manifest, res or assets reruns it.
        if (Files.exists(apk) && newest(Path.of("src/main")) < Files.getLastModifiedTime(apk).toMillis()) {
            return;
        }
        // Packages are joined with colons, e.g. libraries a.b and c.d give "a.b:c.d", and aapt
        // writes an R class for each as well as the app's.
        command.addAll(List.of("-A", "src/main/assets", "-J", gen.toString(), "-F",
                apk.toString(), "--extra-packages", String.join(":", packages)));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + command);
        }
    }

    /**
     * Newest change among the manifest, res and assets (java sources don't count), so that aapt
     * runs again only when one of them changed.
     */
    private static long newest(Path main) throws IOException {
        try (java.util.stream.Stream<Path> files = Files.walk(main)) {
            return files.filter(f -> !f.startsWith(main.resolve("java")))
                    .mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
    }

    /**
     * Scans the raw bytes of every entry in classes.jar: any androidx/ reference returns false at
     * once, otherwise the result is true only if some entry mentions android/support/. An AAR
     * without classes.jar is never jetified.
     */
    private static boolean usesSupportLibrary(File aar) throws IOException {
        boolean support = false;
        try (ZipFile zip = new ZipFile(aar)) {
            ZipEntry entry = zip.getEntry("classes.jar");
            if (entry == null) {
                return false;
            }
            ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry));
            while (jar.getNextEntry() != null) {
                // ISO-8859-1 maps each byte to one char, so class names in any entry stay
                // searchable as text.
                String text = new String(jar.readAllBytes(), StandardCharsets.ISO_8859_1);
                if (text.contains("androidx/")) {
                    return false;
                }
                support |= text.contains("android/support/");
            }
        }
        return support;
    }

    /**
     * The converted copy keeps the AAR's file name under target/aars-androidx, and unpack reads
     * that copy instead of the original.
     */
    private static File jetify(File aar, Path target) throws IOException {
        File out = Files.createDirectories(target.resolve("aars-androidx")).resolve(aar.getName()).toFile();
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, false, false, false, null)
                .transform2(Set.of(new FileMapping(aar, out)), true, false);
        return out;
    }

    private static void unpack(File aar, Path classes, Path dir) throws IOException {
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unjar(zip.getInputStream(entry), classes);
                } else if (name.startsWith("res/")) {
                    // The res/ prefix is kept, so files land in dir/res, the folder main passes to
                    // aapt with -S.
                    Path file = dir.resolve(name);
                    Files.createDirectories(file.getParent());
                    byte[] bytes = zip.getInputStream(entry).readAllBytes();
                    if (name.endsWith(".xml")) {
                        bytes = fixForAapt(name, new String(bytes, StandardCharsets.UTF_8))
                                .getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(file, bytes);
                } else if (name.equals("AndroidManifest.xml")) {
                    Matcher m = pkg.matcher(new String(zip.getInputStream(entry).readAllBytes(),
                            StandardCharsets.UTF_8));
                    // The first package="..." match in the manifest is taken as the library
                    // package.
                    m.find();
                    Files.createDirectories(dir);
                    Files.writeString(dir.resolve("package"), m.group(1));
                }
            }
        }
    }

    /**
     * Debian's aapt reads the AARs' compiled-for-aapt2 resources after three text changes.
     */
    private static String fixForAapt(String name, String xml) {
        // Example: <id name="toolbar"/> becomes <item type="id" name="toolbar"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Drops format when it follows the name of an android: attr, e.g. <attr
        // name="android:textColor" format="color"/> becomes <attr name="android:textColor"/>.
        xml = xml.replaceAll("(<attr[^>]*name=\"android:[^\"]+\"[^>]*?)\\s+format=\"[^\"]*\"", "$1");
        // Same change when format comes first: <attr format="color" name="android:textColor"/>
        // also becomes <attr name="android:textColor"/>.
        xml = xml.replaceAll("(<attr)\\s+format=\"[^\"]*\"([^>]*name=\"android:)", "$1$2");
        if (name.startsWith("res/layout")) {
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    private static void unjar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Path file = classes.resolve(entry.getName());
                Files.createDirectories(file.getParent());
                // Files.copy reads the ZipInputStream only to the end of the current entry;
                // REPLACE_EXISTING lets a later jar or a rerun overwrite a class already there.
                Files.copy(jar, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
