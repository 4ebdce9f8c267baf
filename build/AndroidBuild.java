/*
 * The Android build steps that Gradle's Android plugin would run, for Maven on a machine without the Android SDK.
 * Run by exec-maven-plugin (see pom.xml) as `java build/AndroidBuild.java resources|compile|testCompile`, with the
 * Maven class paths in APP_CLASSPATH / TEST_CLASSPATH and Debian's framework-res.apk in FRAMEWORK_RES.
 *
 * resources:   unpacks the aar libraries (classes into target/aar-classes), rewrites a copy of each library's res/
 *              for Debian's aapt v1 (API 29), pins the ids of src/main/java/at/orf/android/R.java with a public.xml,
 *              packages everything into target/resources.ap_, writes the library R classes from their R.txt with
 *              the packaged ids, writes the ViewBinding classes from the layouts, and Robolectric's test_config.
 * compile:     Kotlin (K2JVMCompiler with the parcelize plugin) and then Java, into target/classes.
 * testCompile: the same for src/test/java into target/test-classes.
 */

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import org.w3c.dom.*;

/**
 * Runs one of three build steps, chosen by the first argument: packaging resources, compiling the
 * main sources, or compiling the tests, with all output under TARGET. The resources step has to
 * run first, because compile reads the unpacked library classes in AAR_CLASSES and the R and
 * binding sources in GEN_JAVA, and testCompile puts target/classes ahead of its own class path.
 * Within resources, readFrameworkTable fills frameworkPublic before any library file is rewritten,
 * and the rewrites consult it through frameworkHas and refsKnown to drop references to android
 * resources the framework table lacks. The R.java that aapt writes then supplies the packaged ids
 * that readAaptR turns into the table used by writeLibraryR. Commands started through run stop the
 * step with an exception when they exit non-zero.
 */
public class AndroidBuild {
    /**
     * Relative unless BUILD_DIR gives an absolute path; the project paths used below, such as
     * src/main/res, are also relative, so the program must run from the project root.
     */
    static final Path TARGET = Paths.get(System.getenv().getOrDefault("BUILD_DIR", "target"));
    /**
     * One folder shared by the jars of every library: mergeJar unpacks into it, and both compile
     * steps put it on the class path.
     */
    static final Path AAR_CLASSES = TARGET.resolve("aar-classes");
    /**
     * Receives the library R classes and the view bindings; compile adds it as a source root, so
     * resources must have filled it first.
     */
    static final Path GEN_JAVA = TARGET.resolve("gen-java");
    static final String APP_PACKAGE = "at.orf.android";
    /**
     * Compared with parsed attribute namespaces, which are only set because parse turns namespace
     * awareness on.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /** Files left out of the build until their issue brings them in (paths relative to the project). */
    static final List<String> EXCLUDES = List.of(System.getenv().getOrDefault("BUILD_EXCLUDES", "").split(","))
            .stream().map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());

    /**
     * Running with no argument throws ArrayIndexOutOfBoundsException; an unknown step name throws
     * with that name as the message.
     */
    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "resources": resources(); break;
            case "compile": compile(); break;
            case "testCompile": testCompile(); break;
            default: throw new IllegalArgumentException(args[0]);
        }
    }

    // ---------------------------------------------------------------- resources

    static Set<String> frameworkPublic = new HashSet<>();

    static void resources() throws Exception {
        // This apk is read for the public framework table and also passed to aapt with -I.
        String frameworkRes = System.getenv().getOrDefault("FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk");
        readFrameworkTable(frameworkRes);
        List<Path> libRes = new ArrayList<>();
        Map<String, Path> rTxt = new TreeMap<>();
        // Both trees are cleared so files of a library dropped since the last run don't linger,
        // and so mergeJar's appending of service files doesn't add a second copy of the same
        // entries.
        deleteTree(AAR_CLASSES);
        deleteTree(TARGET.resolve("aar"));
        Files.createDirectories(AAR_CLASSES);
        List<Path> aars;
        // Throws NoSuchFileException if target/aars is missing. Sorting fixes the merge order, so
        // when two libraries carry the same class file, the one whose aar name sorts later
        // overwrites it.
        try (Stream<Path> s = Files.list(TARGET.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // For example, foo-1.2.aar is unpacked to target/aar/foo-1.2, and its rewritten res
            // goes to target/aar-res/foo-1.2.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = TARGET.resolve("aar").resolve(name);
            unzip(aar, dir);
            mergeJar(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    for (Path jar : s.collect(Collectors.toList())) mergeJar(jar);
                }
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                Path out = TARGET.resolve("aar-res").resolve(name);
                deleteTree(out);
                rewriteLibraryRes(dir.resolve("res"), out);
                // out is created only when at least one file survives the rewrite, so a library
                // whose res holds only folders above API 29 adds no -S folder.
                if (Files.exists(out)) libRes.add(out);
            }
            // An empty R.txt counts as missing. When several libraries share a manifest package,
            // merge keeps the first R.txt, which is the aar whose name sorts first.
            if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0) {
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                rTxt.merge(pkg, dir.resolve("R.txt"), (a, b) -> a);
            }
        }
        Path genRes = TARGET.resolve("gen-res");
        deleteTree(genRes);
        writePublicXml(genRes.resolve("values"));

        Path aaptR = TARGET.resolve("aapt-r");
        deleteTree(aaptR);
        Files.createDirectories(aaptR);
        // The -S folders are given as gen-res, the app's res, then each library's rewritten res;
        // with -m and -J, aapt writes R.java into package folders under aapt-r, and readAaptR
        // reads it back below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-crunch",
                "--min-sdk-version", "23", "--target-sdk-version", "34",
                "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes,
                "-S", genRes.toString(), "-S", "src/main/res"));
        for (Path p : libRes) { cmd.add("-S"); cmd.add(p.toString()); }
        // Assets are optional and only passed when the folder exists.
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        cmd.addAll(List.of("-F", TARGET.resolve("resources.ap_").toString(), "-m", "-J", aaptR.toString()));
        run(cmd);

        // The lookup expects aapt's R.java under the APP_PACKAGE folder, i.e. the manifest must
        // declare that package.
        Map<String, Integer> table = readAaptR(aaptR.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java"));
        deleteTree(GEN_JAVA);
        // Loaded once and shared by every library, because the styleable arrays need the
        // framework's attr ids.
        Map<String, Integer> androidAttrs = androidAttrIds();
        for (Map.Entry<String, Path> e : rTxt.entrySet()) {
            // The app's own R.java is already a source file, so a library sharing its package gets
            // no generated class.
            if (e.getKey().equals(APP_PACKAGE)) continue;
            writeLibraryR(e.getKey(), e.getValue(), table, androidAttrs);
        }
        writeViewBindings(Paths.get("src/main/res/layout"));

        Path config = TARGET.resolve("test-config/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The paths are made absolute so the properties stay valid whatever directory the tests
        // later run in.
        Files.writeString(config, "android_resource_apk=" + TARGET.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Public framework resources of API 29, as "type/name", for dropping what aapt v1 can't resolve. */
    static void readFrameworkTable(String apk) throws Exception {
        // Matches dump lines of the form "spec resource 0x… android:attr/name: flags=0x…", keeping
        // type and name; only entries whose flags have bit 0x40000000, the public flag, are
        // stored.
        Pattern p = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\S+): flags=0x([0-9a-f]+)");
        // runOutput mixes stderr into the text, but only lines that match the pattern have any
        // effect.
        for (String line : runOutput(List.of("aapt", "dump", "resources", apk)).split("\n")) {
            Matcher m = p.matcher(line);
            if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) {
                frameworkPublic.add(m.group(1) + "/" + m.group(2));
            }
        }
    }

    static boolean frameworkHas(String type, String name) {
        // An exact lookup of "type/name" as aapt prints it, e.g. "attr/textColor".
        return frameworkPublic.contains(type + "/" + name);
    }

    static final Pattern ANDROID_REF = Pattern.compile("[@?]\\*?android:(?:(\\w+)/)?([\\w.]+)");

    /** False where a value refers to an android resource that API 29 lacks. */
    static boolean refsKnown(String value, String defaultType) {
        // Every android reference in the value must be known; a value with none returns true.
        // Without an explicit type the default applies, so "?android:textColor" with "attr" checks
        // "attr/textColor". References in the @*android: form are checked against the public set
        // like any other.
        Matcher m = ANDROID_REF.matcher(value);
        while (m.find()) {
            String type = m.group(1) != null ? m.group(1) : defaultType;
            // Non-style names are tried both with dots turned into underscores and as written;
            // style names keep their dots, so "Theme.Material" is looked up as
            // "style/Theme.Material".
            String name = m.group(2).replace('.', '_');
            if (type.equals("style")) name = m.group(2);
            if (!frameworkHas(type, name) && !frameworkHas(type, m.group(2))) return false;
        }
        return true;
    }

    /**
     * Two passes over every file under res: the first reads all values folders for macros and
     * percent dimens, the second copies or rewrites each file into out. The first pass has to
     * finish before any file is rewritten, because a macro or fraction may be used in a folder
     * other than the one that defines it.
     */
    static void rewriteLibraryRes(Path res, Path out) throws Exception {
        Map<String, String> macros = new HashMap<>();
        Set<String> fractions = new HashSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            // getName(0) is the folder directly under res, such as values or values-night.
            if (f.toString().endsWith(".xml") && res.relativize(f).getName(0).toString().startsWith("values")) {
                Document d = parse(f);
                NodeList nl = d.getDocumentElement().getElementsByTagName("macro");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element m = (Element) nl.item(i);
                    // When the same macro name appears in several folders, the file walked last
                    // wins.
                    macros.put(m.getAttribute("name"), m.getTextContent().trim());
                }
                nl = d.getDocumentElement().getElementsByTagName("dimen");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element m = (Element) nl.item(i);
                    // A dimen is counted as a fraction by the same "%" test that rewriteValues
                    // uses, so every reference rewritten below points at an item that becomes a
                    // fraction.
                    if (m.getTextContent().trim().endsWith("%")) fractions.add(m.getAttribute("name"));
                }
            }
        }
        for (Path f : files) {
            Path rel = res.relativize(f);
            String folder = rel.getName(0).toString();
            // Folders qualified for an API above 29, such as values-v31 or drawable-night-v30, are
            // left out, while values-v29 and folders without -v are kept. The dash-or-end after
            // the digits makes the qualifier match only as a whole part.
            Matcher v = Pattern.compile("-v(\\d+)(?:-|$)").matcher(folder);
            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
            Path dest = out.resolve(rel);
            Files.createDirectories(dest.getParent());
            // Images and other non-XML files are copied byte for byte.
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String text = Files.readString(f, StandardCharsets.UTF_8);
            // Macro uses are inlined as plain text, but only where the reference ends at a closing
            // quote or a '<', so replacing @macro/m doesn't also change @macro/m_alt. A macro m
            // whose value is @string/x turns "@macro/m" into "@string/x".
            for (Map.Entry<String, String> m : macros.entrySet()) {
                text = text.replace("@macro/" + m.getKey() + "\"", m.getValue() + "\"")
                        .replace("@macro/" + m.getKey() + "<", m.getValue() + "<");
            }
            // Matches what rewriteValues does to percent dimens: a reference @dimen/w becomes
            // @fraction/w.
            for (String fr : fractions) {
                text = text.replace("@dimen/" + fr + "\"", "@fraction/" + fr + "\"").replace("@dimen/" + fr + "<", "@fraction/" + fr + "<");
            }
            // The text is parsed again after substitution, so the DOM rewrite sees the inlined
            // values.
            Document d = parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            if (folder.startsWith("values")) rewriteValues(d);
            else rewriteElement(d.getDocumentElement());
            write(d, dest);
        }
    }

    /**
     * children returns a copy of the child list, so removing or replacing elements inside these
     * loops doesn't skip siblings.
     */
    static void rewriteValues(Document d) {
        Element root = d.getDocumentElement();
        for (Element e : children(root)) {
            String tag = e.getTagName();
            // Macro definitions are removed, since every use was inlined as text before parsing.
            if (tag.equals("macro")) { root.removeChild(e); continue; }
            // An <id name="x"/> element becomes <item type="id" name="x"/>.
            if (tag.equals("id")) {
                Element item = d.createElement("item");
                item.setAttribute("type", "id");
                item.setAttribute("name", e.getAttribute("name"));
                root.replaceChild(item, e);
                continue;
            }
            // For example, <dimen name="w">50%</dimen> becomes <item type="fraction"
            // name="w">50%</item>.
            if (tag.equals("dimen") && e.getTextContent().trim().endsWith("%")) {
                Element item = d.createElement("item");
                item.setAttribute("type", "fraction");
                item.setAttribute("name", e.getAttribute("name"));
                item.setTextContent(e.getTextContent().trim());
                root.replaceChild(item, e);
                continue;
            }
            // For android: attrs in a styleable, the format and localization and any enum or flag
            // children are stripped; an android: attr the framework table lacks is removed, and
            // any attr listed twice in the same styleable keeps only its first entry.
            if (tag.equals("declare-styleable")) {
                Set<String> seen = new HashSet<>();
                for (Element a : children(e)) {
                    String name = a.getAttribute("name");
                    if (name.startsWith("android:")) {
                        a.removeAttribute("format");
                        a.removeAttribute("localization");
                        for (Element c : children(a)) a.removeChild(c);
                        if (!frameworkHas("attr", name.substring(8)) || !seen.add(name)) e.removeChild(a);
                    } else if (!seen.add(name)) e.removeChild(a);
                }
                continue;
            }
            if (tag.equals("style")) {
                String parent = e.getAttribute("parent");
                // A style whose parent is an unknown android style is dropped whole; a parent
                // written without '@', such as "android:Theme.X", gets one prepended so
                // ANDROID_REF can match it. After that, items are removed one by one if they set
                // an unknown android attr or their value refers to an unknown android resource.
                if (!parent.isEmpty() && parent.contains("android:") && !refsKnown(parent.startsWith("@") ? parent : "@" + parent, "style")) {
                    root.removeChild(e);
                    continue;
                }
                for (Element item : children(e)) {
                    String name = item.getAttribute("name");
                    if ((name.startsWith("android:") && !frameworkHas("attr", name.substring(8)))
                            || !refsKnown(item.getTextContent(), "attr")) e.removeChild(item);
                }
                continue;
            }
            // getTextContent covers an element's children too, so for arrays and similar elements
            // one unknown reference in any item removes the whole element.
            if (!refsKnown(e.getTextContent(), "attr")) { root.removeChild(e); continue; }
            for (Element c : children(e)) {
                if (!refsKnown(c.getTextContent(), "attr")) e.removeChild(c);
            }
        }
    }

    /**
     * Walks a layout, drawable or other non-values file depth first. Attribute names are collected
     * first and removed afterwards, because removing from the live NamedNodeMap while indexing it
     * would shift the positions. Android-namespace attributes are dropped if API 29 has no public
     * attr of that local name; any other attribute is dropped when its value refers to an unknown
     * android resource.
     */
    static void rewriteElement(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        List<String> drop = new ArrayList<>();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (ANDROID_NS.equals(a.getNamespaceURI()) && !frameworkHas("attr", a.getLocalName())) drop.add(a.getName());
            else if (!refsKnown(a.getValue(), "attr")) drop.add(a.getName());
        }
        for (String n : drop) e.removeAttribute(n);
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            // References written as @id/name become @+id/name, so aapt creates the id even when no
            // other file declares it.
            if (a.getValue().startsWith("@id/")) a.setValue("@+id/" + a.getValue().substring(4));
        }
        for (Element c : children(e)) rewriteElement(c);
    }

    /** A public.xml that gives every resource of R.java (but attrs and styleables) the number R.java gives it. */
    static void writePublicXml(Path valuesDir) throws Exception {
        Files.createDirectories(valuesDir);
        // R.java is read as text: it is split at each "public static final class ", and only
        // fields written as "public static int name = decimal;" are pinned.
        String src = Files.readString(Paths.get("src/main/java/at/orf/android/R.java"));
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        String[] classes = src.split("public static final class ");
        // Index 0 is the text before the first nested class and is skipped.
        for (String cls : Arrays.copyOfRange(classes, 1, classes.length)) {
            // The type is the class name up to the first space, e.g. "layout" from "layout {".
            String type = cls.substring(0, cls.indexOf(' '));
            // Attrs and styleables are not pinned, so aapt assigns their ids.
            if (type.equals("attr") || type.equals("styleable")) continue;
            Matcher f = Pattern.compile("public static int (\\w+) = (\\d+);").matcher(cls);
            while (f.find()) {
                // Style fields hold dots as underscores, so AppTheme_Dark is written as
                // AppTheme.Dark; styleNames overrides the names whose underscore is part of the
                // real XML name.
                String name = type.equals("style") ? f.group(1).replace('_', '.') : f.group(1);
                if (type.equals("style") && styleNames.containsKey(f.group(1))) name = styleNames.get(f.group(1));
                // The decimal value is written in hex, e.g. 2131034112 becomes id="0x7f050000".
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n", type, name, Long.parseLong(f.group(2))));
                // Each pinned id is also declared as an item in ids.xml, so aapt has it even when
                // no layout or values file defines it.
                if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(name).append("\" />\n");
            }
        }
        Files.writeString(valuesDir.resolve("public.xml"), pub + "</resources>\n");
        Files.writeString(valuesDir.resolve("ids.xml"), ids + "</resources>\n");
    }

    /** Styles whose XML name has an underscore that R.java can't tell from a dot. */
    static final Map<String, String> styleNames = Map.of("info_button", "info_button");

    /**
     * Reads aapt's R.java line by line: a class line sets the current type, and each "public
     * static final int name=0x…;" under it is stored as "type/name". Parsing as a long and then
     * casting keeps ids at or above 0x80000000 from overflowing. Styleable index fields are
     * skipped, because writeLibraryR builds its own.
     */
    static Map<String, Integer> readAaptR(Path rJava) throws IOException {
        Map<String, Integer> table = new HashMap<>();
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = Pattern.compile("public static final class (\\w+)").matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = Pattern.compile("public static final int (\\w+)=0x([0-9a-fA-F]+);").matcher(line);
            if (f.find() && type != null && !type.equals("styleable")) {
                table.put(type + "/" + f.group(1), (int) Long.parseLong(f.group(2), 16));
            }
        }
        return table;
    }

    /** android.R.attr of android-all, the framework that Robolectric runs. */
    static Map<String, Integer> androidAttrIds() throws Exception {
        Map<String, Integer> ids = new HashMap<>();
        for (String entry : classpath("APP_CLASSPATH")) {
            // Only class path entries whose path contains "android-all" are searched; with none,
            // the map stays empty and every android_ attr in a library styleable gets the id 0.
            if (!entry.contains("android-all")) continue;
            // A null parent loader means the class comes from that jar alone, not from this
            // program's class path.
            try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(entry).toUri().toURL()}, null)) {
                Class<?> attr = Class.forName("android.R$attr", false, cl);
                // Maps each public field name of android.R.attr, such as textColor, to its int
                // value; when several android-all jars are listed, later ones overwrite equal
                // names.
                for (java.lang.reflect.Field f : attr.getFields()) ids.put(f.getName(), f.getInt(null));
            }
        }
        return ids;
    }

    /**
     * R.txt lines read "javaType type name value", e.g. "int string title 0x7f0a0001" or "int[]
     * styleable Bar { … }". Each type becomes a nested class, in name order through the TreeMap,
     * and a plain entry takes its packaged id from table, or keeps its R.txt value when aapt
     * didn't produce that resource.
     */
    static void writeLibraryR(String pkg, Path rTxt, Map<String, Integer> table, Map<String, Integer> androidAttrs)
            throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        List<String> lines = Files.readAllLines(rTxt);
        for (int i = 0; i < lines.size(); i++) {
            // The limit of 4 keeps an array value with spaces, such as "{ 0x1, 0x2 }", together in
            // parts[3].
            String[] parts = lines.get(i).trim().split("\\s+", 4);
            if (parts.length < 4) continue;
            String type = parts[1], name = parts[2];
            StringBuilder sb = types.computeIfAbsent(type, t -> new StringBuilder());
            if (parts[0].equals("int[]")) {
                // the entries of a styleable follow its array; they are sorted anew by the packaged attr ids
                List<Object[]> attrs = new ArrayList<>();
                int j = i + 1;
                // The entries are the lines right after the array that start with "int styleable
                // Name_"; the test runs on the untrimmed line, so these lines must have no leading
                // spaces, and their R.txt values are ignored.
                while (j < lines.size() && lines.get(j).startsWith("int styleable " + name + "_")) {
                    String[] c = lines.get(j).trim().split("\\s+");
                    // For styleable Bar, "Bar_android_textColor" is looked up as textColor in
                    // androidAttrs and "Bar_cardElevation" as attr/cardElevation in table; an attr
                    // found in neither gets 0.
                    String attr = c[2].substring(name.length() + 1);
                    Integer id = attr.startsWith("android_") ? androidAttrs.get(attr.substring(8)) : table.get("attr/" + attr);
                    attrs.add(new Object[]{c[2], id == null ? 0 : id});
                    j++;
                }
                // Compared as unsigned numbers, so 0x01010001 comes before 0x7f030001 and ids at
                // or above 0x80000000 sort last; each entry's index constant is its position in
                // this sorted array.
                attrs.sort(Comparator.comparingLong(a -> Integer.toUnsignedLong((Integer) a[1])));
                sb.append("    public static final int[] ").append(name).append(" = { ");
                sb.append(attrs.stream().map(a -> String.format("0x%08x", (Integer) a[1])).collect(Collectors.joining(", ")));
                sb.append(" };\n");
                for (int k = 0; k < attrs.size(); k++) {
                    sb.append("    public static final int ").append(attrs.get(k)[0]).append(" = ").append(k).append(";\n");
                }
                // Moves i to the last consumed entry line so the outer loop goes on after the
                // block.
                i = j - 1;
            } else if (!type.equals("styleable")) {
                Integer id = table.get(type + "/" + name);
                sb.append("    public static final int ").append(name).append(" = ")
                        .append(id != null ? String.format("0x%08x", id) : parts[3]).append(";\n");
            }
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            out.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        }
        out.append("}\n");
        // For example, package com.example.lib gives gen-java/com/example/lib/R.java.
        Path dest = GEN_JAVA.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(dest.getParent());
        Files.writeString(dest, out);
    }

    // ---------------------------------------------------------------- view binding

    static void writeViewBindings(Path layouts) throws Exception {
        // A project without a layout folder gets no bindings.
        if (!Files.isDirectory(layouts)) return;
        List<Path> files;
        try (Stream<Path> s = Files.list(layouts)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
        Path dir = GEN_JAVA.resolve("at/orf/android/databinding");
        Files.createDirectories(dir);
        for (Path f : files) {
            String layout = f.getFileName().toString().replace(".xml", "");
            // For example, home_screen.xml gives the class HomeScreenBinding.
            String cls = camel(layout, true) + "Binding";
            Element root = parse(f).getDocumentElement();
            // Fields are filled in document order, so the constructor arguments and fields follow
            // the order of the ids in the layout.
            List<String[]> fields = new ArrayList<>(); // name, type, id, include binding
            collectIds(root, fields);
            String rootType = viewClass(root);
            StringBuilder sb = new StringBuilder();
            sb.append("// Generated by build/AndroidBuild.java from res/layout/").append(layout).append(".xml\n");
            sb.append("package at.orf.android.databinding;\n\n");
            sb.append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n");
            sb.append("import androidx.viewbinding.ViewBinding;\nimport at.orf.android.R;\n\n");
            sb.append("public final class ").append(cls).append(" implements ViewBinding {\n");
            sb.append("  private final ").append(rootType).append(" rootView;\n");
            for (String[] fd : fields) sb.append("  public final ").append(fd[1]).append(" ").append(fd[0]).append(";\n");
            sb.append("\n  private ").append(cls).append("(").append(rootType).append(" rootView");
            for (String[] fd : fields) sb.append(", ").append(fd[1]).append(" ").append(fd[0]);
            sb.append(") {\n    this.rootView = rootView;\n");
            for (String[] fd : fields) sb.append("    this.").append(fd[0]).append(" = ").append(fd[0]).append(";\n");
            sb.append("  }\n\n  @Override\n  public ").append(rootType).append(" getRoot() {\n    return rootView;\n  }\n\n");
            sb.append("  public static ").append(cls).append(" inflate(LayoutInflater inflater) {\n");
            sb.append("    return inflate(inflater, null, false);\n  }\n\n");
            sb.append("  public static ").append(cls).append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n");
            // The view is inflated without attaching and then added to the parent, so the root
            // returned is always the layout's own root and never the parent.
            sb.append("    View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n");
            sb.append("    if (attachToParent) {\n      parent.addView(root);\n    }\n    return bind(root);\n  }\n\n");
            sb.append("  public static ").append(cls).append(" bind(View rootView) {\n");
            for (String[] fd : fields) {
                // "@root" marks an id on the layout root: that field is the root view itself,
                // cast, with no lookup.
                if (fd[2].equals("@root")) {
                    sb.append("    ").append(fd[1]).append(" ").append(fd[0]).append(" = (").append(fd[1]).append(") rootView;\n");
                } else if (fd[3] != null) {
                    sb.append("    ").append(fd[1]).append(" ").append(fd[0]).append(" = ").append(fd[1])
                            .append(".bind(rootView.findViewById(R.id.").append(fd[2]).append("));\n");
                } else {
                    // Other ids are found under rootView by R.id; findViewById returns null when
                    // that id isn't present.
                    sb.append("    ").append(fd[1]).append(" ").append(fd[0]).append(" = rootView.findViewById(R.id.")
                            .append(fd[2]).append(");\n");
                }
            }
            sb.append("    return new ").append(cls).append("((").append(rootType).append(") rootView");
            for (String[] fd : fields) sb.append(", ").append(fd[0]);
            sb.append(");\n  }\n}\n");
            Files.writeString(dir.resolve(cls + ".java"), sb);
        }
    }

    /**
     * Collects fields depth first in document order. The id is read in the android namespace, with
     * the prefixed attribute name as a fallback. A fragment gets no field, but its children are
     * still walked. For example, "@+id/play_button" yields the field playButton and the lookup id
     * play_button.
     */
    static void collectIds(Element e, List<String[]> fields) {
        String id = e.getAttributeNS(ANDROID_NS, "id");
        if (id.isEmpty()) id = e.getAttribute("android:id");
        // Only the document element has the Document as its parent; its field is bound to rootView
        // instead of being looked up.
        boolean isRoot = e.getParentNode() instanceof Document;
        if (!id.isEmpty() && !e.getTagName().equals("fragment")) {
            String name = id.substring(id.indexOf('/') + 1);
            if (e.getTagName().equals("include")) {
                String layout = e.getAttribute("layout");
                // "@layout/player_bar" gives player_bar, whose binding class is PlayerBarBinding.
                layout = layout.substring(layout.indexOf('/') + 1);
                fields.add(new String[]{camel(name, false), camel(layout, true) + "Binding", name, layout});
            } else {
                fields.add(new String[]{camel(name, false), viewClass(e), isRoot ? "@root" : name, null});
            }
        }
        for (Element c : children(e)) collectIds(c, fields);
    }

    /**
     * A view tag takes its class from the class attribute, and any name with a dot is used as
     * written. The listed names map to android.view and WebView to android.webkit; any other bare
     * tag, such as TextView, maps to android.widget.
     */
    static String viewClass(Element e) {
        String tag = e.getTagName();
        if (tag.equals("view")) tag = e.getAttribute("class");
        if (tag.contains(".")) return tag;
        switch (tag) {
            case "View": case "ViewGroup": case "ViewStub": case "SurfaceView": case "TextureView":
                return "android.view." + tag;
            case "WebView":
                return "android.webkit.WebView";
            default:
                return "android.widget." + tag;
        }
    }

    /**
     * Drops each underscore and uppercases the character after it, while upper decides the case of
     * the first character. camel("main_activity", true) gives MainActivity and with false
     * mainActivity; other characters keep their case, and doubled or trailing underscores add
     * nothing.
     */
    static String camel(String s, boolean upper) {
        StringBuilder sb = new StringBuilder();
        boolean up = upper;
        for (char c : s.toCharArray()) {
            if (c == '_') { up = true; continue; }
            sb.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- compile

    static void compile() throws Exception {
        Path classes = TARGET.resolve("classes");
        // Cleared first, so class files of deleted sources don't stay around.
        deleteTree(classes);
        Files.createDirectories(classes);
        // APP_CLASSPATH without its aar entries, then AAR_CLASSES at the end.
        List<String> cp = new ArrayList<>(classpath("APP_CLASSPATH"));
        cp.add(AAR_CLASSES.toString());
        // The stubs and the generated R and binding sources are compiled with the app; sources
        // skips any root that doesn't exist.
        List<Path> sources = sources(Paths.get("src/main/java"), Paths.get("stubs"), GEN_JAVA);
        // Kotlin runs first and is given the Java files too, so Kotlin code can refer to them;
        // javac then has the fresh Kotlin classes at the front of its class path.
        kotlinc(sources, cp, classes, List.of());
        List<String> javaCp = new ArrayList<>(cp);
        javaCp.add(0, classes.toString());
        javac(sources, javaCp, classes);
    }

    static void testCompile() throws Exception {
        Path classes = TARGET.resolve("test-classes");
        Files.createDirectories(classes);
        List<String> cp = new ArrayList<>(classpath("TEST_CLASSPATH"));
        // The main classes come first, ahead of every TEST_CLASSPATH entry.
        cp.add(0, TARGET.resolve("classes").toString());
        cp.add(AAR_CLASSES.toString());
        List<Path> sources = sources(Paths.get("src/test/java"));
        // Without test sources there's nothing to compile.
        if (sources.isEmpty()) return;
        // -Xskip-metadata-version-check lets the compiler read classes whose Kotlin metadata
        // version it would otherwise refuse.
        kotlinc(sources, cp, classes, List.of("-Xskip-metadata-version-check"));
        List<String> javaCp = new ArrayList<>(cp);
        javaCp.add(0, classes.toString());
        javac(sources, javaCp, classes);
    }

    static void kotlinc(List<Path> sources, List<String> cp, Path out, List<String> extra) throws Exception {
        // A source list with no .kt file skips the Kotlin compiler entirely.
        if (sources.stream().noneMatch(p -> p.toString().endsWith(".kt"))) return;
        // The folder holds the compiler jars and parcelize-plugin.jar; the plugin is passed with
        // -Xplugin and kept off the compiler's own class path below.
        Path kotlinc = TARGET.resolve("kotlinc");
        // With -no-stdlib and -no-reflect, the Kotlin standard library has to come from cp; the
        // module name, app-classes or app-test-classes, keeps the module files of the two outputs
        // apart.
        List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-classpath", String.join(File.pathSeparator, cp),
                "-jvm-target", "17", "-no-stdlib", "-no-reflect", "-module-name", "app-" + out.getFileName(),
                "-Xplugin=" + kotlinc.resolve("parcelize-plugin.jar"),
                "-Xnullability-annotations=@android.annotation:warn",
                "-opt-in=org.koin.core.annotation.KoinInternalApi", "-nowarn"));
        args.addAll(extra);
        for (Path p : sources) args.add(p.toString());
        Path argFile = TARGET.resolve("kotlinc-" + out.getFileName() + ".args");
        // Arguments go through an @file, each quoted with backslashes doubled, which keeps the
        // command line short however many sources there are.
        Files.write(argFile, args.stream().map(a -> "\"" + a.replace("\\", "\\\\") + "\"").collect(Collectors.toList()));
        String compilerCp;
        try (Stream<Path> s = Files.list(kotlinc)) {
            compilerCp = s.filter(p -> !p.getFileName().toString().equals("parcelize-plugin.jar"))
                    .map(Path::toString).collect(Collectors.joining(File.pathSeparator));
        }
        // Runs in a separate JVM with a 3 GB heap; a non-zero exit stops the step through run.
        run(List.of("java", "-Xmx3g", "-cp", compilerCp, "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "@" + argFile));
    }

    static void javac(List<Path> sources, List<String> cp, Path out) throws Exception {
        // Only .java files; -proc:none below turns off annotation processing.
        List<Path> java = sources.stream().filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        if (java.isEmpty()) return;
        List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-cp", String.join(File.pathSeparator, cp),
                "-source", "17", "-target", "17", "-encoding", "UTF-8", "-proc:none", "-nowarn", "-Xlint:none"));
        for (Path p : java) args.add(p.toString());
        Path argFile = TARGET.resolve("javac-" + out.getFileName() + ".args");
        Files.write(argFile, args.stream().map(a -> "\"" + a.replace("\\", "\\\\") + "\"").collect(Collectors.toList()));
        run(List.of("javac", "@" + argFile));
    }

    /**
     * Roots are taken in the given order, and the files of each root are sorted. An EXCLUDES entry
     * is a plain string prefix of the path with forward slashes, so "src/main/java/x/Old" also
     * excludes "src/main/java/x/OldList.kt".
     */
    static List<Path> sources(Path... roots) throws IOException {
        List<Path> out = new ArrayList<>();
        for (Path root : roots) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                s.filter(p -> p.toString().endsWith(".kt") || p.toString().endsWith(".java"))
                        .filter(p -> EXCLUDES.stream().noneMatch(x -> p.toString().replace('\\', '/').startsWith(x)))
                        .sorted().forEach(out::add);
            }
        }
        return out;
    }

    static List<String> classpath(String env) {
        // Splits on the platform separator and drops empty entries and .aar files; libraries come
        // in through target/aars and AAR_CLASSES instead.
        return Arrays.stream(System.getenv().getOrDefault(env, "").split(File.pathSeparator))
                .filter(s -> !s.isEmpty() && !s.endsWith(".aar")).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- helpers

    static void run(List<String> cmd) throws Exception {
        // The child shares this process's output; the error names only the first four words of the
        // command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, Math.min(4, cmd.size()))));
    }

    static String runOutput(List<String> cmd) throws Exception {
        // All output is read before waitFor, so a child that fills its pipe can't stall; the exit
        // status isn't checked.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entry names are resolved under dir and normalized, and parent folders are
                // created as needed.
                Path dest = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) { Files.createDirectories(dest); continue; }
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Unpacks a jar into aar-classes; service files of several jars are joined, not overwritten. */
    static void mergeJar(Path jar) throws IOException {
        // A missing jar, such as an aar without classes.jar, is skipped without error.
        if (!Files.exists(jar)) return;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Manifests are skipped so the jars don't overwrite each other's.
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path dest = AAR_CLASSES.resolve(e.getName()).normalize();
                Files.createDirectories(dest.getParent());
                // The first jar creates a service file and later jars append their lines; all
                // other entries are overwritten by the last jar.
                if (e.getName().startsWith("META-INF/services/") && Files.exists(dest)) {
                    Files.write(dest, in.readAllBytes(), StandardOpenOption.APPEND);
                } else {
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws Exception {
        return parse(manifest).getDocumentElement().getAttribute("package");
    }

    static Document parse(Path f) throws Exception {
        try (InputStream in = Files.newInputStream(f)) { return parse(in); }
    }

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getNamespaceURI and getAttributeNS in rewriteElement
        // and collectIds.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(in);
    }

    static void write(Document d, Path dest) throws Exception {
        // The transformer writes the DOM as it is, in utf-8, with no indentation added.
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(d), new StreamResult(dest.toFile()));
    }

    static List<Element> children(Element e) {
        // Only element children, copied into a new list, so callers can remove nodes while they
        // loop over it.
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) out.add((Element) n);
        }
        return out;
    }

    static void deleteTree(Path p) throws IOException {
        // A missing path is a no-op; reverse order deletes the deepest paths first, so each folder
        // is empty when it is removed.
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
