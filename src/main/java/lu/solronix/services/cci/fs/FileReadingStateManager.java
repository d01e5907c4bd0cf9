package lu.solronix.services.cci.fs;

import java.io.File;
import java.io.IOException;

import lu.solronix.services.cci.FileRecord;
import lu.solronix.services.cci.ZipFileRecord;
import lu.solronix.services.cci.exceptions.StatusFileException;
import lu.solronix.services.file.FileAccess;

/**
 * Classe permettant de gérer la lecture d'un fichier venant
 * d'un connecteur dont la donnée source est un système de fichiers.
 * Elle assure la synchronisation des fichiers entre le répertoire source
 * et celui où se fait de traitement.
 *
 */
public class FileReadingStateManager extends FileStateManager {

	/** Valeur par défaut de l'extension du fichier ok. */
	public static final String DEFAULT_EXT_OK = ".ok";
	/** Indicateur par défaut d'effectuer la préservation du fichier original.*/
	public static final boolean DEFAULT_PRESERVE_VALUE = true;



	/**
	 * Constructeur par défaut. Les valeurs des attributs sont prises
	 * à partir des valeurs par de la classe parent (FileStateManager).
	 * @param fileToRead le fichier de travail
	 * @param tempDirectory le répertoire de travail
	 * @param tmpExtension l'extension des fichiers pendant le traitement
	 * @param okExtension l'extension des fichiers traités
	 * @param timestamp le modèle d'estampillage des fichiers traités
	 * @throws IOException si le fichier n'existe pas ou si le répertoire de travail n'est pas donné
	 */
	public FileReadingStateManager(File fileToRead, File tempDirectory,
			String tmpExtension, String okExtension, String timestamp) throws IOException {
		// Reading always runs with preserve set to true, because the setter is private and this is
		// the only value passed.
		super(tempDirectory, tmpExtension, DEFAULT_PRESERVE_VALUE, timestamp);

		// A null extension falls back to ".ok". Any other value, including an empty string, is
		// kept as given.
		this.setOkFileExtension((okExtension==null)?DEFAULT_EXT_OK:okExtension);
		// This is the unstamped name. putRemoteFileInTmpState replaces it with the stamped name
		// when a timestamp pattern is active.
		this.setOriginalFilename(fileToRead.getName());
		this.setRemoteFile(fileToRead);

		// The check runs after the fields are set, so a failing constructor never hands out an
		// instance. A null fileToRead fails earlier, at getName().
		if (!FileAccess.isFile(getRemoteFile())) {
			throw new IOException("Le fichier a lire '"+getRemoteFile().getAbsolutePath()+"' n'existe pas.");
		}
		// setTmpDir ignores null, so this only triggers when no tempDirectory was given.
		if (getTmpDir()==null) {
			throw new IOException("Le repertoire de travail du fichier a lire '"+getRemoteFile().getAbsolutePath()+"' n'est pas defini.");
		}
	}


	/**
	 * Permet de réaliser le processus complet d'un enregistrement dans un processus de lecture:
	 * <ul>
	 * <li>Change l'extension en .tmp sur le RemoteWorkingFile par exemple, GEDRC_key.toWrite.tmp</li>
	 * <li>Copie le workingFile sur le répertoire de travail et deviens le localWorkingFile</li>
	 * <li>Construit le FileRecord à partir du localWorkingFile</li>
	 * <li>Renomme le RemoteFile avec l'extension .ok</li>
	 * <li>Si le paramètre directAccess est à false on supprime le localWorkingFile.</li>
	 * </ul>
	 * <br/><br/>
	 * Cas d'erreur: si on effectue une erreur dans la méthode l'objet fsm à un état d'utilisation inconnu, il est donc préférable
	 * d'en redéfinir un nouveau.
	 * @param directAccess indique s'il l'on met à disposition un accès direct sur le fichier local.
	 * <ul>
	 * <li>false: le fichier est ferme et supprime.</li>
	 * <li>true: le fichier est ferme mais reste sur le disque. L'utilisateur du connecteur peut
	 * alors accéder directement à son contenu sur le système de fichiers en utilisant la méthode
	 * {@link FileReadingStateManager#getWorkingFile() getWorkingFile}. A n'utiliser qu'en lecture.</li>
	 * </ul>
	 * @return Un FileRecord à partir du localWorkingFile.
	 * @throws StatusFileException en cas d'incohérence d'état des touves.
	 * @throws IOException si une erreur survient lors de renommage.
	 */
	public FileRecord readFile(boolean directAccess) throws StatusFileException, IOException {
		// Etat déjà contrôlé dans la méthode
		putRemoteFileInTmpState();

		// Etat déjà contrôlé dans la méthode
		copyWorkingFileToLocalDir();

		// The record is built from the local copy before the remote rename. If it fails, the
		// remote file stays under its tmp name and the status stays inProgress.
		FileRecord fr = new FileRecord(getWorkingFile(), directAccess);

		// This must run before deleteLocalFile, which only accepts the processed status.
		putRemoteFileInOkState();

		if (!directAccess) {
			deleteLocalFile();
		}
		return fr;
	}



	/**
	 * Permet de réaliser le processus complet d'un enregistrement zip dans un processus de lecture:
	 * <ul>
	 * <li>Change l'extension en .tmp sur le RemoteWorkingFile par exemple, GEDRC_key.toWrite.tmp</li>
	 * <li>Copie le workingFile sur le répertoire de travail et deviens le localWorkingFile</li>
	 * <li>Construit le ZipFileRecord à partir du localWorkingFile</li>
	 * <li>Renomme le RemoteFile avec l'extension .ok</li>
	 * <li>Si le paramètre directAccess est à false on supprime le localWorkingFile.</li>
	 * </ul>
	 * <br/><br/>
	 * Cas d'erreur: si on effectue une erreur dans la méthode l'objet fsm à un état d'utilisation inconnu, il est donc préférable
	 * d'en redéfinir un nouveau.
	 * @param directAccess indique s'il l'on met à disposition un accès direct sur le fichier local.
	 * <ul>
	 * <li>false: le fichier est ferme et supprime.</li>
	 * <li>true: le fichier est ferme mais reste sur le disque. L'utilisateur du connecteur peut
	 * alors accéder directement à son contenu sur le système de fichiers en utilisant la méthode
	 * {@link FileReadingStateManager#getWorkingFile() getWorkingFile}. A n'utiliser qu'en lecture.</li>
	 * </ul>
	 * @return Un ZipFileRecord à partir du localWorkingFile.
	 * @throws StatusFileException en cas d'incohérence d'état des touves.
	 * @throws IOException si une erreur survient lors de renommage.
	 */
	public ZipFileRecord readZipFile(boolean directAccess) throws StatusFileException, IOException {
		// These are the same steps and order as readFile. Only the record type differs.
		putRemoteFileInTmpState();
		copyWorkingFileToLocalDir();

		ZipFileRecord fr = new ZipFileRecord(getWorkingFile(), directAccess);

		putRemoteFileInOkState();

		if (!directAccess) {
			deleteLocalFile();
		}
		return fr;
	}




	/**
	 * Change l'extension en .tmp sur le RemoteWorkingFile par exemple, GEDRC_key.toWrite.tmp.
	 * @throws StatusFileException en cas d'incohérence d'état des touves
	 * @throws IOException si une erreur survient lors de renommage
	 */
	private void putRemoteFileInTmpState() throws StatusFileException, IOException {
		// The status only moves forward, so a second read on the same instance throws here.
		if (!STATUS_ORIGINAL.equalsIgnoreCase(getCurrentStatus())) {
			throw new StatusFileException("Le fichier doit etre à l'état:"+STATUS_ORIGINAL);
		}
		File originalRemoteFile = getRemoteFile();
		// With fileToRead "toProcess.csv" and ".tmp", this gives "toProcess.csv.tmp".
		String originalStampedRemoteFile = originalRemoteFile.getName()+getTmpFileExtension();
		if (getTimestamp()!=null && !NO_TIMESTAMP.equalsIgnoreCase(getTimestamp())) {
			originalStampedRemoteFile = FileAccess.buildStampedFilename(originalStampedRemoteFile, getTimestamp());
			// Everything from the last dot on is dropped from the stamped name. The ok file is
			// later built from this stamped root instead of the plain original name.
			String orginalName = originalStampedRemoteFile.substring(0, originalStampedRemoteFile.lastIndexOf("."));
			setOriginalFilename(orginalName);
		}

		// The tmp file stays in the same directory as the original.
		File tmpRemoteFile = new File(originalRemoteFile.getParentFile() + File.separator + originalStampedRemoteFile);

		// The returned File is kept rather than the requested path, because later steps must act
		// on what renameFile produced.
		tmpRemoteFile = FileAccess.renameFile(originalRemoteFile, tmpRemoteFile, isPreserve());
		setRemoteFile(tmpRemoteFile);
		setCurrentStatus(STATUS_TEMPORARY);
		// Until the copy, the remote file and the working file both point at the remote tmp file.
		setWorkingFile(tmpRemoteFile);
	}



	/**
	 * Copie le workingFile sur le répertoire de travail et deviens le localWorkingFile.
	 * @throws StatusFileException en cas d'incohérence d'état des touves
	 * @throws IOException si une erreur survient lors de la copie
	 */
	private void copyWorkingFileToLocalDir() throws StatusFileException, IOException {
		// This must follow putRemoteFileInTmpState. The status check enforces that order.
		if (!STATUS_TEMPORARY.equalsIgnoreCase(getCurrentStatus())) {
			throw new StatusFileException("Le fichier doit etre à l'état:"+STATUS_TEMPORARY);
		}

		File remoteWorkingFilename = getWorkingFile();
		// The local copy keeps the remote tmp name, including any stamp, inside the work
		// directory.
		File localFilename = new File(getTmpDir().getAbsolutePath()+File.separator+remoteWorkingFilename.getName());
		localFilename = FileAccess.copyFile(remoteWorkingFilename, localFilename, false, isPreserve());
		// Only the working file moves to the local copy. The remote file still points at the
		// remote tmp file, which putRemoteFileInOkState renames.
		setWorkingFile(localFilename);
	}
}
