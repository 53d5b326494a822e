/*
 * Builds the title, build and contact text for an about message. The build line is read from a
 * version.txt resource on the classpath, and "n/a" stays in place of any value that cannot be
 * found. getMessageBody puts that build line in front of fixed text.
 */
package fntd;

import ij.IJ;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class About {
	
//	For printing title, version and contact information
	
    public static String getMessageTitle() {
    	return "Example Lab FNTD library";
    }

    public static String getBuildInfo() {
    	String version = "n/a";
    	String timestamp = "n/a";
    	
        try {
        	// Let's get version and date from the FNTD java package 
            InputStream in = About.class.getResourceAsStream("/version.txt");
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // so the null is turned into a FileNotFoundException to get the specific message
            // below.
            if (in == null) {
            	throw new FileNotFoundException("version.txt");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String aLine;
            while ((aLine = reader.readLine()) != null) {
                if ( aLine.startsWith("version") ) {
                	// The value is the text between the first "=" and any second "="; a later
                	// matching line overwrites an earlier one.
                	String[] parts = aLine.split("=");
                	version = parts[1] ;
                }
                if ( aLine.startsWith("build.date") ) {
                	String[] parts = aLine.split("=");
                	timestamp = parts[1] ;
                }
            }
            reader.close();
        } catch (FileNotFoundException ex) {
        	IJ.showMessage("Could not find version.txt");
        } catch (IOException ex) {
        	IJ.showMessage("Error reading version.txt");
        }
        // After a read failure the "n/a" defaults remain, giving "Version: n/a (n/a)".
        return "Version: " + version + " (" + timestamp + ")";
    }

    public static String getMessageBody() {
        return getBuildInfo()+"\n"+
        		"This collection is intended for use with FNTD images.\n"+
        		"Maintainer: Jane Doe <maintainer@project.example>\n"+
                "URL: www.project.example"
                ;
        
    }
}
