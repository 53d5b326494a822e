package fntd.interfaces.imagej;

import ij.IJ;
import ij.ImagePlus;
import ij.Menus;
import ij.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Test helper: installs the project's plugins.config as ImageJ does for FNTD_.jar in its plugins
 * folder, and runs a plug-in by its menu label in macro mode.
 */
public class PluginsMenu {

	public static ImagePlus run(String label, String options, ImagePlus current) throws Exception {
		install();
		WindowManager.setTempCurrentImage(current);
		IJ.run(label, options);
		// Whatever image the plug-in leaves current is the result.
		return WindowManager.getCurrentImage();
	}

	public static void install() throws Exception {
		// Installs only once per JVM; the "About" entry shows the project's menu is already
		// loaded.
		if (Menus.getCommands() == null || Menus.getCommands().get("About") == null) {
			File plugins = new File(Files.createTempDirectory("ij").toFile(), "plugins");
			plugins.mkdir();
			JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "FNTD_.jar")));
			jar.putNextEntry(new JarEntry("plugins.config"));
			jar.write(Files.readAllBytes(Paths.get(PluginsMenu.class.getResource("/plugins.config").toURI())));
			jar.close();
			// plugins.dir is the folder that holds "plugins", not the plugins folder itself.
			System.setProperty("plugins.dir", plugins.getParent());
			Menus.updateImageJMenus();
		}
	}
}
