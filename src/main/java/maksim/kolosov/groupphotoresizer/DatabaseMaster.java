/*
 * Provides file-system helpers built on java.io.File: existence checks, folder creation, listing
 * of direct children, deletion, byte copying, one-string-per-line text storage, and size totals
 * formatted as b, kb, Mb or Gb. Most methods take paths as strings, either one whole path or a
 * parent folder and a child name. They do not touch shared state. Many return quietly on I/O
 * errors instead of throwing; the throwing variants are copyPicture(InputStream, String),
 * copyFileUsingStream and copyFileUsingChannel.
 */
package maksim.kolosov.groupphotoresizer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class DatabaseMaster {

	/**
	 * Set from the constructor and reachable by subclasses.
	 */
	protected Context mContext;
	private String mProgramFilesDirectory;
	private String mPicturesDirectory;

	public DatabaseMaster(Context context){
		this.mContext = context;
	}

	/**
	 * Returns true only when a regular file existed and was deleted; a missing path or a directory
	 * gives false.
	 */
	public boolean deleteFileIfExists(String folderPath, String fileName){
		File tempFile = new File(folderPath, fileName);
		if (tempFile.exists() && tempFile.isFile()) {
			return tempFile.delete();
		}
		else return false;
	}
	public boolean deleteFileIfExists(String path){
		File tempFile = new File(path);
		if (tempFile.exists() && tempFile.isFile()) {
			return tempFile.delete();
		}
		else return false;
	}

	/**
	 * Removes only the direct files in the folder; subfolders and their contents stay.
	 */
	public void deleteAllFilesInsideFolder(String path){
		File folder = new File(path);
		if (folder.exists()) {
			File[] files = folder.listFiles();
			if (files != null && files.length > 0) {
				for (File tempFile : files) {
					if (tempFile.isFile()) {
						tempFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read reports end of stream, overwriting the target. Any
	 * IOException ends the copy without telling the caller, and a partly written target can
	 * remain.
	 */
	public void copyPicture(String pathSource, String pathTarget){
		try{
			File sourceFile = new File(pathSource);
			File targetFile = new File(pathTarget);
			InputStream in = null;
			OutputStream out = null;
			try {
				in =  new FileInputStream(sourceFile);
				out =  new FileOutputStream(targetFile);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			finally
			{
				if (in!=null) {
					in.close();
				}
				if (out!=null) {
					out.close();
				}
			}
		}
		catch(IOException ex)
		{
		}
	}
	/**
	 * Closes the caller's stream in finally, even when the copy fails, so the caller must not
	 * reuse it.
	 */
	public void copyPicture(InputStream in, String pathTarget) throws IOException{
		File targetFile = new File(pathTarget);
		OutputStream out = null;
		try {
			out =  new FileOutputStream(targetFile);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
		finally
		{
			in.close();
			if (out!=null) {
				out.close();
			}
		}
	}

	public boolean fileExists(String folderPath, String fileName){
		File tempFile = new File(folderPath, fileName);
		if (tempFile.exists() && tempFile.isFile()) {
			return true;
		}
		else return false;
	}
	public boolean fileExists(String finalPath){
		File tempFile = new File(finalPath);
		if (tempFile.exists() && tempFile.isFile()) {
			return true;
		}
		else return false;
	}

	/**
	 * mkdir creates only the last level, so the parent must already exist. The path is returned
	 * whether or not creation succeeded, and nothing is done if a file already sits at that path.
	 */
	public String createFolderIfNotExistsString(String folderPath, String folderName){
		File tempFile = new File(folderPath, folderName);
		if (!tempFile.exists()){
			tempFile.mkdir();
		}
		return tempFile.getPath();
	}
	public String createFolderIfNotExistsString(String finalPath){
		File tempFile = new File(finalPath);
		if (!tempFile.exists()){
			tempFile.mkdir();
		}
		return tempFile.getPath();
	}

	/**
	 * Reads the file twice: first to count lines, then to fill an array of exactly that size. A
	 * missing file or an empty file gives a zero-length array.
	 */
	public String[] readMassivFromFile(String fileName){
		String[] tempMassiv = new String[0];
		try {
			int counter = 0;
			BufferedReader buffreader = new BufferedReader(new FileReader(fileName));
			while (buffreader.readLine() != null) {
				counter++;
			}
			buffreader.close();
			if (counter > 0) {
				tempMassiv = new String[counter];
				buffreader = new BufferedReader(new FileReader(fileName));
				for (int i = 0; i < counter; i++) {
					tempMassiv[i] = buffreader.readLine();
				}
				buffreader.close();
			}
		}
		catch (IOException e)
		{
		}
		return tempMassiv;
	}

	/**
	 * Returns only the first line. It gives "" when the file cannot be opened, and null when the
	 * file is empty, because readLine returns null at end of file.
	 */
	public String readStringFromFile(String fileName){
		String tempString = "";
		try {
			BufferedReader buffreader = new BufferedReader(new FileReader(fileName));
			tempString = buffreader.readLine();
			buffreader.close();
		}
		catch (IOException e)
		{
		}
		return tempString;
	}

	public void writeMassivToFile(String[] tempMassiv, String fileName){
		int counter;
		counter = tempMassiv.length;
		// An empty array leaves any existing file untouched instead of truncating it.
		if (counter > 0){
			try{
				FileWriter  fwriter = new FileWriter(fileName, false);
				for (int i=0; i<counter; i++){
					fwriter.write(tempMassiv[i] + "\n");
				}
				fwriter.close();
			}
			catch(IOException ex)
			{
			}
		}
	}

	public void writeStringToFile(String tempString, String fileName){
		try{
			FileWriter  fwriter = new FileWriter(fileName, false);
			// The trailing newline is dropped again by readLine in readStringFromFile, so a round
			// trip returns the same string.
			fwriter.write(tempString + "\n");
			fwriter.close();
		}
		catch(IOException ex)
		{
		}
	}

	/**
	 * Joins with the platform separator, for example "/a" and "b" give "/a/b".
	 */
	public String pathCombine(String pathPart1, String pathPart2){
		return new File(pathPart1, pathPart2).getPath();
	}

	public boolean folderExists(String folderPath, String folderName){
		File tempFile = new File(folderPath, folderName);
		if (tempFile.exists() && tempFile.isDirectory()) {
			return true;
		}
		else return false;
	}
	public boolean folderExists(String finalPath){
		File tempFile = new File(finalPath);
		if (tempFile.exists() && tempFile.isDirectory()) {
			return true;
		}
		else return false;
	}

	public List<String> listOfFilesNamesInFolder(String folderPath){
		List<String> tempArray = new ArrayList<String>();
		File folder = new File(folderPath);
		// listFiles gives null for a missing path or a non-folder, which produces an empty list.
		// Only direct children are listed, in no guaranteed order.
		File[] files = folder.listFiles();
		if (files != null && files.length > 0){
			for (File tempFile:files){
				if (tempFile.isFile()){
					tempArray.add(tempFile.getName());
				}
			}
		}
		return tempArray;
	}
	public List<String> listOfFilesPathsInFolder(String folderPath){
		List<String> tempArray = new ArrayList<String>();
		File folder = new File(folderPath);
		File[] files = folder.listFiles();
		if (files != null && files.length > 0){
			for (File tempFile:files){
				if (tempFile.isFile()){
					tempArray.add(tempFile.getPath());
				}
			}
		}
		return tempArray;
	}
	public List<String> listOfFoldersPathsInFolder(String folderPath){
		List<String> tempArray = new ArrayList<String>();
		File folder = new File(folderPath);
		File[] files = folder.listFiles();
		if (files != null && files.length > 0){
			for (File tempFile:files){
				if (tempFile.isDirectory()){
					tempArray.add(tempFile.getPath());
				}
			}
		}
		return tempArray;
	}

	public boolean deleteEmptyFolderIfExists(String folderPath, String folderName){
		File tempFile = new File(folderPath, folderName);
		// File.delete fails on a non-empty folder, which gives false; it would also delete a plain
		// file at this path.
		if (tempFile.exists()) {
			return tempFile.delete();
		}
		else return false;
	}
	public boolean deleteEmptyFolderIfExists(String path){
		File tempFile = new File(path);
		if (tempFile.exists()) {
			return tempFile.delete();
		}
		else return false;
	}

	public void deleteFolderIfExists(String path){
		File parentFolder = new File(path);
		if (parentFolder.exists()) {
			File[] files = parentFolder.listFiles();
			if (files != null && files.length > 0){
				// Children are removed depth-first so the folder is empty by the time it is
				// deleted itself.
				for (File tempFile: files){
					if (tempFile.isDirectory()){
						deleteFolderIfExists(tempFile.getPath());
					}
					else{
						tempFile.delete();
					}
				}
			}
			parentFolder.delete();
		}
	}

	/**
	 * Keeps the folder itself and removes everything inside it, including nested folders.
	 */
	public void cleanInsideFolder(String path){
		File folder = new File(path);
		File[] files = folder.listFiles();
		if (files != null && files.length > 0) {
			for (File tempFile : files) {
				if (tempFile.isFile()) {
					tempFile.delete();
				}
				else{
					deleteFolderIfExists(tempFile.getPath());
				}
			}
		}
	}

	/**
	 * Same copy as copyPicture, but an IOException is passed on to the caller.
	 */
	public void copyFileUsingStream(String pathSource, String pathTarget) throws IOException {
		File sourceFile = new File(pathSource);
		File targetFile = new File(pathTarget);

		InputStream in = null;
		OutputStream out = null;

		try {
			in =  new FileInputStream(sourceFile);
			out =  new FileOutputStream(targetFile);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
		finally
		{
			if (in!=null) {
				in.close();
			}
			if (out!=null) {
				out.close();
			}
		}
	}
	public void copyFileUsingStream(InputStream in, String pathTarget) throws IOException {
		File targetFile = new File(pathTarget);
		OutputStream out = null;

		try {
			out =  new FileOutputStream(targetFile);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
		finally
		{
			in.close();
			if (out!=null) {
				out.close();
			}
		}
	}

	public void copyFileUsingChannel(String pathSource, String pathTarget) throws IOException {
		File sourceFile = new File(pathSource);
		File targetFile = new File(pathTarget);

		// A missing source returns silently without creating the target.
		if (!sourceFile.exists()) {
			return;
		}

		FileChannel source = new FileInputStream(sourceFile).getChannel();
		FileChannel destination = null;
		try {
			destination = new FileOutputStream(targetFile).getChannel();
			if (destination != null && source != null) {
				// Transfers the whole source in one transferFrom call, starting at position 0 of
				// the target.
				destination.transferFrom(source, 0, source.size());
			}
		}
		finally
		{
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}

	}

	/**
	 * Sums file lengths in bytes, recursing into subfolders; a missing path gives 0.
	 */
	public long FolderSize(String path){
		long size = 0;
		File folder = new File(path);
		if (folder.exists()){
			File[] files = folder.listFiles();
			if (files != null && files.length>0){
				for(int i=0;i<files.length;i++){
					File tempFile = files[i];
					if (tempFile.isFile()) {
						size += tempFile.length();
					}
					else if (tempFile.isDirectory()) {
						size+=FolderSize(tempFile.getPath());
					}
				}
			}
		}
		return size;
	}
	public String FolderSizeString(String path){
		String resultString = "";
		long size = FolderSize(path);
		// Each unit is 1024 times the last. For example, 1536 bytes is not under 1024, so
		// 1536/1024 = 1.5 is passed to MathUtil.roundFloat with 1 and shown with " kb".
		if (size < 1024){
			resultString = size+" b";
		}
		else if (size < 1024 * 1024){
			resultString = MathUtil.roundFloat((float) size/1024, 1)+" kb";
		}
		else if (size < 1024 * 1024 * 1024){
			resultString = MathUtil.roundFloat((float) size/(1024 * 1024), 1)+" Mb";
		}
		else{
			resultString = MathUtil.roundFloat((float) size/(1024 * 1024 * 1024), 1)+" Gb";
		}
		return resultString;
	}
	public String FolderSizeString(long size){
		String resultString = "";
		if (size < 1024){
			resultString = size+" b";
		}
		else if (size < 1024 * 1024){
			resultString = MathUtil.roundFloat((float) size/1024, 1)+" kb";
		}
		else if (size < 1024 * 1024 * 1024){
			resultString = MathUtil.roundFloat((float) size/(1024 * 1024), 1)+" Mb";
		}
		else{
			resultString = MathUtil.roundFloat((float) size/(1024 * 1024 * 1024), 1)+" Gb";
		}
		return resultString;
	}
	/**
	 * Returns 0 when nothing exists at the path.
	 */
	public long FileSize(String path){
		File file = new File(path);
		if (file.exists()){
			return file.length();
		}
		else{
			return 0;
		}
	}
	/**
	 * Uses the same thresholds and units as FolderSizeString(long).
	 */
	public String FileSizeString(long size){
		String resultString = "";
		if (size < 1024){
			resultString = size+" b";
		}
		else if (size < 1024 * 1024){
			resultString = MathUtil.roundFloat((float) size/1024, 1)+" kb";
		}
		else if (size < 1024 * 1024 * 1024){
			resultString = MathUtil.roundFloat((float) size/(1024 * 1024), 1)+" Mb";
		}
		else{
			resultString = MathUtil.roundFloat((float) size/(1024 * 1024 * 1024), 1)+" Gb";
		}
		return resultString;
	}
}
