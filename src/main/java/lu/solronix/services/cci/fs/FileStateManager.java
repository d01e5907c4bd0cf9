package lu.solronix.services.cci.fs;

import java.io.File;
import java.io.IOException;

import lu.solronix.services.cci.exceptions.StatusFileException;
import lu.solronix.services.file.FileAccess;

/**
 * Classe parent des objets qui permettent de gérer l'état des fichiers
 * suivant le fait qu'on les lit où qu'on les écrit.
 * Pour chaque processus le fichier subit différents états. On peut résumer
 * l'évolution des états de cette manière: ORIGINAL -&gt; TMP -&gt; OK
 * s'il s'agit d'un processus de lecture ou TMP -&gt; OK s'il
 * s'agit d'un processus d'écriture.
 * Par exemple dans un processus de lecture et avec les valeurs suivantes:
 *      fileToRead="toProcess.csv"
 * 	    temporaryFileExtension=".tmp"
 * 	    okFileExtension=".ok"
 * le fichier passe par les choses suivantes:
 *      Etat ORIGINAL: toProcess.csv
 *      Etat TMP: toProcess.csv.tmp
 *      Etat OK: toProcess.csv.ok
 */
public abstract class FileStateManager {
	private static final long serialVersionUID = -2637703587261239797L;

	/** Valeur par défaut de la chaine pour construire le timestamp. */
	public static final String DEFAULT_TIMESTAMP = "_yyyyMMddHHmmssSSS";
	/** Valeur de la chaine pour ne pas appliquer de changements de timestamp. */
	public static final String NO_TIMESTAMP = "no";
	/**
	 * Le modèle de timestamp utilisé pour estampiller
	 * les fichiers traités.
	 */
	private String timestamp;


	/** Valeur par défaut de l'extension du fichier à l'état tmp. */
	public static final String DEFAULT_EXT_TMP = ".tmp";
	/**
	 * Le répertoire de travail est en local.
	 */
	private File tmpDir;

	/**
	 * L'extension des fichiers récupérés puis renommés par rapport au
	 * fichier d'origine une fois le processus de récupération effectué.
	 */
	private String tmpFileExtension	 	= DEFAULT_EXT_TMP;

	/**
	 * L'extension des fichiers finissant le processus de récupération.
	 */
	private String okFileExtension;
	/**
	 * Si preserve=true (comportement par défaut), le fichier est copié.
	 * Si preserve=false (mode déplacer), alors on déplace le fichier.
	 */
	private boolean preserve = true;

	/**
	 * Permet de connaître la racine du nom original d'un fichier après les différentes
	 * transformations successives de multiples extensions. Prenons l'extension original "fichier.txt".
	 * Le .ok sera alors à "fichier.txt.ok", le .tmp à "fichier.txt.tmp". Tandis que le .toWrite est originalement à
	 * "fichier.toWrite", ensuite en processing à "fichier.toWrite.tmp" puis à "fichier.toWrite.ok" finalement.
	 * Dans le cas d'un estampillage cet attribut contient toutefois le nom estampillé.
	 * Il faudra donc s'en rappeler dans les try/catch.
	 */
	private String originalFilename;


	/**
	 * Le fichier qui est lu par le connecteur. C'est un cursor courrant
	 * qui a initialement la valeur du fichier original et évolue ensuite
	 * en fonction des états successifs du fichier.
	 */
	private File remoteFile;

	/**
	 * Le fichier de travail du connecteur.
	 */
	private File workingFile;

	/**
	 * L'état du fichier. Changé au fur et à mesure des différentes
	 * méthodes de traitement des fichiers.
	 */
	private String currentStatus = STATUS_ORIGINAL;
	/**
	 * Statuses are compared ignoring case. Reading goes original, then inProgress, then processed.
	 * Writing starts directly at inProgress.
	 */
	protected static final String STATUS_ORIGINAL   = "original";
	protected static final String STATUS_TEMPORARY  = "inProgress";
	protected static final String STATUS_PROCESSED  = "processed";


	/**
	 * Constructeur pour initialiser les variables.
	 * @param tmpDir le répertoire de travail. Il s'agit d'un répertoire
	 * sur le disque dur où le fichier original est dupliqué.
	 * @param tmpFileExtension l'extension des fichiers en mode temporaire
	 * @param preserve la manière dont on traite les fichiers.
	 * 	<ul>
	 * 		<li>true = le fichier est copier tel qu'il est
	 *      <li>false = le fichier est deplacé du répertoire source vers
	 *      le répertoire de travail.
	 * 	</ul>
	 * @param timestamp la chaine pour estampiller les fichiers traités.
	 */
	public FileStateManager(File tmpDir, String tmpFileExtension, boolean preserve, String timestamp) {
		// tmpDir and tmpFileExtension ignore null, so they keep null and ".tmp" respectively.
		setPreserve(preserve);
		setTmpDir(tmpDir);
		setTmpFileExtension(tmpFileExtension);
		setTimestamp(timestamp);
	}





	///////////////////	ACCESSEURS ET MUTATEURS	   //////////////////////



	/**
	 * Accesseur sur le répertoire temporaire
	 * qui est utilisé pour faire travailler le connecteur
	 * sur les fichiers.
	 * @return le repertoire temporaire
	 */
	public File getTmpDir() {
		return tmpDir;
	}

	/**
	 * Mutateur du répertoire de travail.
	 * @param localDir le répertoire de travail
	 */
	private void setTmpDir(File localDir) {
		// A null value is ignored. Since nothing else assigns tmpDir, it is null only when the
		// constructor received null.
		if (localDir!=null) {
			this.tmpDir = localDir;
		}
	}

	/**
	 * Accesseur sur l'extension des fichiers traités.
	 * @return l'extension des fichiers traités
	 */
	public String getOkFileExtension() {
		return okFileExtension;
	}


	/**
	 * Mutateur sur l'extension des fichiers traités.
	 * @param okFileExtension l'extension des fichiers traités
	 */
	protected void setOkFileExtension(String okFileExtension) {
		// Null becomes an empty string, so the ok name never ends in the text "null". With an
		// empty extension, the ok file carries the bare original name.
		this.okFileExtension = (okFileExtension==null)?"":okFileExtension;
	}


	/**
	 * Accesseur à l'extension des fichiers temporaires.
	 * @return l'extension des fichiers temporaires
	 */
	public String getTmpFileExtension() {
		return tmpFileExtension;
	}



	/**
	 * Mutateur sur l'extension des fichiers temporaires.
	 * @param tmpFileExtension l'extension des fichiers temporaires
	 */
	private void setTmpFileExtension(String tmpFileExtension) {
		// Null keeps the ".tmp" default.
		if (tmpFileExtension!=null) {
			this.tmpFileExtension = tmpFileExtension;
		}
	}





	/**
	 * Accesseur sur le toggle du type de traitement qu'on attend efféctuer
	 * sur les fichiers.
	 * Si preserve=true, le fichier est copier du répertoire source vers
	 * le répertoire de travail.
	 * @return true si on copie tel quel le fichier d'origine, false sinon (on déplace)
	 */
	public boolean isPreserve() {
		return preserve;
	}


	/**
	 * Mutateur du toggle du type de traitement sur les fichiers.
	 * Si preserve=true, le fichier est copier du répertoire source vers
	 * le répertoire de travail.
	 * @param preserve mode de traitement du connecteur.
	 */
	private void setPreserve(boolean preserve) {
		this.preserve = preserve;
	}


	/**
	 * Accesseur sur le fichier accédé à distance. Au départ, il s'agit du
	 * fichier original, puis il évolue en fonction des états intermédiaires
	 * du fichier.
	 * @return le fichier distant
	 */
	public File getRemoteFile() {
		return remoteFile;
	}


	/**
	 * Mutateur sur le fichier accédé à distance.
	 * Ce fichier évolue en fonction des actions de préhension des fichiers.
	 * @param fileToProcess le fichier distant
	 */
	protected void setRemoteFile(File fileToProcess) {
		remoteFile = fileToProcess;
	}



	/**
	 * Accesseur sur le fichier local. Il s'agit du fichier
	 * qui subit les différents traitements et qui lors de sa
	 * phase de lecture est lu en mémoire par le connecteur pour
	 * permettre le traitement des données de ce dernier.
	 * @return le fichier de travail
	 */
	public File getWorkingFile() {
		return workingFile;
	}



	/**
	 * Mutateur sur le fichier de travail.
	 * @param workingFile le fichier local
	 */
	public void setWorkingFile(File workingFile) {
		this.workingFile = workingFile;
	}


	/**
	 * Accesseur sur l'état d'avancement dans le processus.
	 * Lorsqu'on termine le processus de traitement, l'état
	 * du fichier est processed.
	 * @return état du processus.
	 */
	public String getCurrentStatus() {
		return currentStatus;
	}


	/**
	 * Mutateur sur l'état du processus.
	 * @param currentStatus état du processus.
	 */
	protected void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}




	//////////////////////	METHODES B2MIDDLE	/////////////////////
	/**
	 * Met le fichier distant à l'état OK.
	 * @throws StatusFileException en cas d'incohérence d'état des touves
	 * @throws IOException si une erreur survient lors de renommage
	 */
	protected void putRemoteFileInOkState() throws StatusFileException, IOException {
		// Both readers and writers must reach inProgress first. A second call fails, because the
		// status is then processed.
		if (!STATUS_TEMPORARY.equalsIgnoreCase(getCurrentStatus())) {
			throw new StatusFileException("Le fichier doit etre à l'état:"+STATUS_TEMPORARY);
		}
		File tmpRemoteFile = getRemoteFile();
		// The ok file lands next to the tmp file, named from originalFilename and the ok
		// extension. For example, "toProcess.csv" plus ".ok" gives "toProcess.csv.ok". If
		// originalFilename was stamped, the stamped name is used.
		File okRemoteFile = new File(tmpRemoteFile.getParent() + File.separator+ originalFilename+okFileExtension);
		// The File returned by renameFile becomes the remote file, not the requested path.
		okRemoteFile = FileAccess.renameFile(tmpRemoteFile, okRemoteFile, isPreserve());
		setRemoteFile(okRemoteFile);
		this.setCurrentStatus(STATUS_PROCESSED);
	}




	/**
	 * Supprime le fichier local.
	 * @throws IOException si une erreur survient lors de la suppression
	 * @throws StatusFileException en cas d'incohérence d'état des touves
	 */
	protected void deleteLocalFile() throws IOException, StatusFileException {
		// Deletion is only allowed after the ok rename, so the remote file is finalized before the
		// local copy disappears.
		if (!STATUS_PROCESSED.equalsIgnoreCase(getCurrentStatus())) {
			throw new StatusFileException("Le fichier doit etre à l'état:"+STATUS_PROCESSED);
		}
		File remoteFilename = getRemoteFile();

		// Nothing is deleted without a work directory, or when the working file is the remote file
		// itself. A failed delete is reported as an IOException rather than ignored.
		if (tmpDir!=null && !remoteFilename.equals(getWorkingFile())) {
			File localFilename = getWorkingFile();
			if(!localFilename.delete()) {
				throw new IOException("Le fichier: "+localFilename.getAbsolutePath()
						+ "n'a pas pu être supprimé.");
			}
		}
	}


	/**
	 * Retourne le nom d'origine du fichier. Est en général stocké
	 * dans les enregistrements où on traite cet état.
	 * @return le nom orifinal du fichier
	 */
	public String getOriginalFilename() {
		return originalFilename;
	}

	/**
	 * Mutateur pour l'attribut représentant le nom original
	 * du fichier.
	 * @param originalFilename le nom original du fichier
	 */
	protected void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}


	/** @return le template pour le timestamp. */
	protected String getTimestamp() {
		return timestamp;
	}


	/** @param timestamp le template pour le timestamp. */
	protected void setTimestamp(String timestamp) {
		// "no", in any case, is stored as given and turns stamping off in both subclasses.
		if(NO_TIMESTAMP.equalsIgnoreCase(timestamp)) {
			this.timestamp = timestamp;
		} else if (timestamp!=null && !"".equals(timestamp.trim())) {
			// Unlike "no", "default" is matched case-sensitively. "Default" is stored as a literal
			// pattern.
			if ("default".equals(timestamp)) {
				this.timestamp = DEFAULT_TIMESTAMP;
			} else {
				this.timestamp = timestamp;
			}
		}
	}

}
