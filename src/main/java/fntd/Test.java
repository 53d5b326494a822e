package fntd;

import fntd.core.output.FNTDexception;
import fntd.interfaces.CommandLine;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.xml.sax.SAXException;

public class Test {

	/**
	 * Returns a message that indicates success.
	 * @return the success message
	 */
	public static String message() {
		return "Connection to FNTD java package established.";
	}

	/**
	 * Main program to test the java library.
	 * @param args
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws InvalidFormatException
	 * @throws FNTDexception
	 * @throws TransformerException
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException, InvalidFormatException, FNTDexception, TransformerException, InterruptedException {
		System.out.println("###################\nStarting test run...\n###################\n");
		System.out.println("# This is " + About.getMessageTitle() + ", " + About.getBuildInfo());
		
		String sampleID = "TestImage2";
		// Paths are relative to the working directory, so this runs from the project root.
		String image = "./src/main/resources/Tests" + "/" +sampleID+".zip";
		String options = "./src/main/resources/Tests" + "/" +sampleID+".xml";
		
		// construct some arguments
		String[] myArgs = new String[7];
		myArgs[0] = "-s";
		myArgs[1] = sampleID;		
		myArgs[2] = "-i";
		myArgs[3] = image;
		myArgs[4] = "-o";
		myArgs[5] = options;
		myArgs[6] = "-x";		
		myArgs[6] = "";

		String[] noArgs = new String[1];
		noArgs[0]="";

		// Runs the full command-line pipeline on the test sample, image archive and options file.
		CommandLine.main(myArgs);		

		System.out.println("###################\n...test run finished.\n###################\n");
	}

}
