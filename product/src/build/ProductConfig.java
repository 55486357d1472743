import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Build step of the product (exec-maven-plugin, single-file program): writes
 * <product>/configuration/config.ini (config.ini of this folder + one osgi.bundles entry per bundle in
 * <product>/plugins) and the start script <product>/machine.sh. Jars without Bundle-SymbolicName cannot be
 * installed: they are moved to <product>/non-osgi with a warning.
 * args: productDir templateDir startSpec (startSpec: bsn@2:start,bsn@start,...)
 */
public class ProductConfig {

	public static void main(String[] args) throws IOException {
		Path product = Path.of(args[0]);
		Path templates = Path.of(args[1]);
		Map<String, String> start = new LinkedHashMap<>();
		// The value keeps the '@': "a.b@2:start" maps a.b to "@2:start", which is appended
		// unchanged to the bundle entry. An entry without '@' makes substring throw, and a name
		// given twice keeps its last suffix.
		for (String s : args[2].split(",")) {
			int at = s.indexOf('@');
			start.put(s.substring(0, at).trim(), s.substring(at).trim());
		}
		List<Path> jars;
		try (Stream<Path> st = Files.list(product.resolve("plugins"))) {
			// Sorting fixes the order of osgi.bundles and decides which of two versions is met
			// first.
			jars = st.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
		}
		List<String> bundles = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		boolean framework = false;
		for (Path jar : jars) {
			String bsn;
			String version;
			try (JarFile jf = new JarFile(jar.toFile())) {
				// A jar without a manifest is treated like one without Bundle-SymbolicName. The
				// version is read only for bundles.
				bsn = jf.getManifest() == null ? null : jf.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
				version = bsn == null ? null : jf.getManifest().getMainAttributes().getValue("Bundle-Version");
			}
			if (bsn == null) {
				Path dir = Files.createDirectories(product.resolve("non-osgi"));
				Files.move(jar, dir.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("[ProductConfig] WARNING not an OSGi bundle, moved to non-osgi/: " + jar.getFileName());
				continue;
			}
			// Keeps only the name, dropping directives such as ";singleton:=true".
			bsn = bsn.split(";")[0].trim();
			if (bsn.equals("org.eclipse.osgi")) {
				// the framework is not installed as a bundle: the launcher looks for plugins/org.eclipse.osgi_<version>.jar
				Files.move(jar, jar.resolveSibling("org.eclipse.osgi_" + version + ".jar"), StandardCopyOption.REPLACE_EXISTING);
				framework = true;
				continue;
			}
			if (bsn.equals("org.eclipse.equinox.launcher")) {
				// started by machine.sh (java -jar); unlike the framework's own main it ends java when the program ends
				Files.move(jar, jar.resolveSibling("org.eclipse.equinox.launcher.jar"), StandardCopyOption.REPLACE_EXISTING);
				continue;
			}
			// Both versions are still listed; only a warning is printed.
			if (!seen.add(bsn))
				System.out.println("[ProductConfig] WARNING two versions of " + bsn);
			// remove rather than get, so a start suffix goes only to the first jar with that name
			// and the check below sees only names never matched.
			String level = start.remove(bsn);
			bundles.add("reference:file:" + jar.getFileName() + (level == null ? "" : level));
		}
		if (!start.isEmpty())
			throw new IllegalStateException("bundles to start not found: " + start.keySet());
		if (!framework)
			throw new IllegalStateException("org.eclipse.osgi not found in " + product.resolve("plugins"));
		// Entries are separated by a comma, a backslash, a newline and two spaces, a
		// properties-style continuation. Two bundles give
		// "osgi.bundles=reference:file:a.jar@start,\" followed by "  reference:file:b.jar", which
		// a properties reader joins back into one value.
		String ini = Files.readString(templates.resolve("config.ini")) + "\nosgi.bundles=" + String.join(",\\\n  ", bundles) + "\n";
		Files.createDirectories(product.resolve("configuration"));
		Files.writeString(product.resolve("configuration/config.ini"), ini);
		Path script = product.resolve("machine.sh");
		Files.copy(templates.resolve("machine.sh"), script, StandardCopyOption.REPLACE_EXISTING);
		script.toFile().setExecutable(true);
		System.out.println("[ProductConfig] " + product + ": " + bundles.size() + " bundles");
	}
}
