package lu.solronix.services.cci.fs;

import java.io.File;
import java.io.IOException;

import lu.solronix.services.cci.FileRecord;
import lu.solronix.services.cci.exceptions.StatusFileException;
import lu.solronix.services.file.FileAccess;

/**
 * Classe permettant de gérer le processus d'écriture
 * d'un fichier vers un connecteur dont la donnée destinataire est un système de fichiers.
 * Elle assure la synchronisation des fichiers entre le répertoire distant
 * et celui où se fait l'écriture.
 */
public class FileWritingStateManager extends FileStateManager {
	/**
	 * Le répertoire distant où seront écrits les fichiers.
	 */
	private File remoteDir;



	/**
	 * Constructeur  pour initialiser les variables.
	 * @param remoteDir le répertoire distant
	 * @param filename le nom du fichier
	 * @param tempDirectory le répertoire de travail. Il s'agit d'un répertoire
	 * sur le disque dur où le fichier est écrit avant sa copie.
	 * @param tmpExtension l'extension des fichiers en mode temporaire
	 * @param okExtension l'extension des fichiers en mode OK
	 * @param timestamp le motif du timestamp (par défaut ou de la forme demandée)
	 * @param preserve la manière dont on traite les fichiers.
	 * 	<ul>
	 * 		<li>true = le fichier est copier tel qu'il est
	 *      <li>false = le fichier est deplacé du répertoire source vers
	 *      le répertoire de travail.
	 * 	</ul>
	 */
	public FileWritingStateManager(File remoteDir, String filename, File tempDirectory,
			String tmpExtension, String okExtension, String timestamp, boolean preserve) {
		// Unlike reading, the caller chooses the preserve mode here.
		super(tempDirectory, tmpExtension, preserve, timestamp);

		// No ".ok" fallback here. A null extension becomes an empty string in the parent.
		this.setOkFileExtension(okExtension);
		// remoteDir is not checked. It is only dereferenced when the local file is copied during
		// writeFile.
		this.remoteDir = remoteDir;
		// Attente d'une seconde pour éviter deux noms estampillés identiques
		try {
			// Every construction blocks for one second, so two managers created back to back get
			// different stamped names.
			Thread.sleep(1000);
		} catch(InterruptedException e) {
			// If interrupted, the wait is cut short, the interrupt flag is restored, and
			// construction continues.
			Thread.currentThread().interrupt();
		}
		String originalStampedRemoteFileName = filename;
		// The stamp reflects construction time, not the time of writeFile.
		if (getTimestamp()!=null && !NO_TIMESTAMP.equalsIgnoreCase(getTimestamp())) {
			originalStampedRemoteFileName = FileAccess.buildStampedFilename(originalStampedRemoteFileName, getTimestamp());
		}
		// This name is the root for both files. With "out.xml" and no timestamp, the tmp file is
		// "out.xml.tmp" and the ok file is "out.xml.ok".
		this.setOriginalFilename(originalStampedRemoteFileName);
	}


	/**
	 * Permet de réaliser le processus complet d'un écriture dans un processus d'écriture:
	 * <ul>
	 *  <li>Copie l'enregistrement dans un fichier temporaire dans le répertoire de travail.</li>
	 *  <li>Copie le fichier précédent dans le répertoire distant.</li>
	 *  <li>Renomme le remoteFile en fichier ".ok".</li>
	 *  <li>Supprime le fichier temporaire.</li>
	 * </ul>
	 * <br/><br/>
	 * Cas d'erreur: si on effectue une erreur dans la méthode l'objet fsm à un état d'utilisation inconnu, il est donc préférable
	 * d'en redéfinir un nouveau.
	 *
	 * @param fr le fichier d'enregistrement à traiter
	 * @throws StatusFileException en cas d'incohérence d'état
	 * @throws IOException si une erreur survient lors de renommage
	 */
	public void writeFile(FileRecord fr) throws IOException, StatusFileException {
		// The status is forced to inProgress so the state checks in the following steps pass.
		// There is no original step when writing.
		this.setCurrentStatus(FileStateManager.STATUS_TEMPORARY);
		writeInTmpFile(fr.getContent());
		// The copy must follow the write, because it reads the working file set by writeInTmpFile.
		copyLocalFileToRemoteDir();
		putRemoteFileInOkState();
		// This runs last, since it requires the processed status set by the ok rename.
		deleteLocalFile();
	}



	/**
	 * Assure la copie du fichier local dans le répertoire distant.
	 * @throws IOException si une erreur survient lors de la copie
	 * @throws StatusFileException en cas d'incohérence d'état
	 */
	private void copyLocalFileToRemoteDir() throws IOException, StatusFileException{
		if (!STATUS_TEMPORARY.equalsIgnoreCase(getCurrentStatus())) {
			throw new StatusFileException("Le fichier doit etre à l'état:"+STATUS_TEMPORARY);
		}
		File localFilename = getWorkingFile();

		// The remote copy keeps the tmp name, so the remote directory only shows the final name
		// after the ok rename.
		File remoteFile = new File(remoteDir.getAbsolutePath()+File.separator+localFilename.getName());
		remoteFile = FileAccess.copyFile(localFilename, remoteFile,false, this.isPreserve());
		this.setRemoteFile(remoteFile);
	}





	/**
	 * Ecriture dans le fichier temporaire des données passées en argument
	 * @param data le contenu à écrire dans le fichier
	 * @throws StatusFileException en cas d'incohérence d'état
	 * @throws IOException si une erreur survient lors de l'écriture
	 */
	private void writeInTmpFile(byte[] data) throws StatusFileException, IOException {
		if (!STATUS_TEMPORARY.equalsIgnoreCase(getCurrentStatus())) {
			throw new StatusFileException("Le fichier doit âtre à l'état:"+STATUS_TEMPORARY);
		}
		File dirOfTmpFile = getTmpDir();
		// The tmp file is built from the work directory, originalFilename and the tmp extension,
		// for example tmpDir/out.xml.tmp.
		File tmpFile = new File(dirOfTmpFile.getAbsoluteFile()+File.separator+getOriginalFilename()+getTmpFileExtension());
		this.setWorkingFile(FileAccess.writeFile(tmpFile, data, false, this.isPreserve()));
	}
}
