package com.oracle.midp.transfer;

import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.transfer.ChangeWorkDirCommand;
import com.oracle.transfer.CloseFileCommand;
import com.oracle.transfer.DeleteDirCommand;
import com.oracle.transfer.DeleteFileCommand;
import com.oracle.transfer.FileCommand;
import com.oracle.transfer.GetFilePartCommand;
import com.oracle.transfer.GetTransferInitialCommand;
import com.oracle.transfer.ListDirCommand;
import com.oracle.transfer.MakeDirCommand;
import com.oracle.transfer.OpenFileCommand;
import com.oracle.transfer.PutFilePartCommand;
import com.oracle.transfer.RenameFileCommand;
import com.oracle.transfer.TransferCommand;
import com.oracle.transfer.TransferException;
import com.oracle.transfer.TransferManager;
import com.oracle.vmagent.proxy.ProxyCommandRouter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Implements counterpart of the TransferCommandsHandler on the host side.
 */
public class TransferManagerImpl implements TransferManager {
    
    /** System logger. */
    private static final Logger LOGGER =
            Logger.getLogger(TransferManagerImpl.class);
    
    /** File part size to split file KVM command buffer size limitation */
    private static int FILE_PART_SIZE_LIMIT = 3500;
    
    /** Router used to send commands */
    private ProxyCommandRouter router;
    
    /** Constants */
    private static final String CURRENT_DIR = ".";
    private static final String PARENT_DIR = "..";
    
    /** Device information */

    /** File path separator */
    private char fileSeparator;
    
    /** Is file path case sensitive or not */
    private boolean isPathCaseSensitive;
    
    /** Keeps current working dir during the session */
    private String currentWorkingDir;

    /** Available file system roots */
    private String[] fsRoots;
    
    public TransferManagerImpl(ProxyCommandRouter router) {
        this.router = router;
        
        try {
            ProxyCommand command =
                    sendCommand(new GetTransferInitialCommand());
            
            // sendCommand never returns null, so this guard always passes once the call returns.
            if (command != null) {
                fileSeparator =
                        ((GetTransferInitialCommand) command).fileSeparator;
                isPathCaseSensitive =
                        ((GetTransferInitialCommand) command).isPathCaseSensitive;
                fsRoots =
                        ((GetTransferInitialCommand) command).fsRoots;
                // The working directory is normalized after fsRoots, fileSeparator and
                // isPathCaseSensitive are set, because normalizePath reads them; it stays null
                // when this fails.
                try {
                    currentWorkingDir = normalizePath(
                            ((GetTransferInitialCommand) command).workingDir, true);
                } catch(Exception e) {
                    LOGGER.error("Can not obtain current working directory: "
                            + e.getMessage());
                }
            }
        } catch(Exception e) {
            // Failure here is only logged, so the object is still built; fsRoots then stays null
            // and later path operations will not work.
            LOGGER.error("Can not obtain transfer initial state: "
                    + e.getMessage());
        }
    }

    /**
     * Puts file on device even if file with same name already exists.
     *
     * @param localFileName
     *        name of file that must be transferred (path to)
     * @param remoteFileName
     *        name of file that must be stored on device side (path to)
     * @throws                   IllegalArgumentException if parameters
     *                           are invalid
     * @throws IOException       in case of general exception
     * @throws TransferException in case if local or remote file can`t be opened
     *                           correctly
     */
    @Override
    public void putFile(String localFileName, String remoteFileName)
        throws IllegalArgumentException, IOException, TransferException {
        
        if (localFileName == null || localFileName.isEmpty() ||
            remoteFileName == null || remoteFileName.isEmpty())
        {
            throw new IllegalArgumentException("invalid parameters");
        }
        
        byte[] data = null;
        try {
            data = Files.readAllBytes(Paths.get(localFileName));
        } catch(Exception e) {
            throw new TransferException("unable to read file " + localFileName);
        }
        
        putFile(data, remoteFileName);
    }
        
    /**
     * Transfers the given content to the specified device-side file.
     *
     * @param fileData
     *        file content that must be transferred to device
     * @param fileName
     *        name of file that must be stored on device side (path to)
     * @throws                   IllegalArgumentException if parameters
     *                           are invalid
     * @throws IOException       in case of general exception
     * @throws TransferException in case if local or remote file can`t be opened
     *                           correctly
     */
    private void transferFile(final byte[] fileData, String fileName)
            throws IllegalArgumentException, IOException {

        FileTransferer transferer = new FileTransferer(fileName) {
            @Override
            int getIOMode() { return OpenFileCommand.WRITE; }
            
            @Override
            int getFileSize() { return fileData.length; }
            
            @Override
            FileCommand getTransferCommand(int offset, int length) {
                // Each write command carries its own copy of the slice, so the command does not
                // share the caller's array.
                byte data[] = new byte[length];
                System.arraycopy(fileData, offset, data, 0, length);
                return new PutFilePartCommand(fileName, fileHandle, data,
                        offset);
            }

            @Override
            void processOpenResponse(ProxyCommand response) {}
            @Override
            void processTransferResponse(ProxyCommand response) {}
        };
        
        transferer.transferFile();        
    }
    
    /**
     * Puts the content of specified file on device even if file with same
     * name already exists.
     *
     * !!! This version of file transfer gives no guarantee
     * that original file will not be corrupted in case of power failure.
     * Use putFileSafe for that.
     *
     * @param fileData file content that must be transferred to device
     * @param fileName name of file that must be stored to device side
     * @throws IllegalArgumentException if parameters are invalid
     * @throws IOException in case of general exception
     * @throws TransferException in case if local or remote file can`t be opened
     *                           correctly
     */
    @Deprecated
    private void putFileUnsafe(final byte fileData[], String fileName,
            boolean isPathNormalized) 
            throws IllegalArgumentException, IOException {
        
        if (fileData == null || fileName == null || fileName.isEmpty()) {
            throw new IllegalArgumentException("invalid parameters");
        }

        transferFile(fileData,
                isPathNormalized ? fileName : normalizePath(fileName, true));
    }

    /**
     * Puts the content of specified file on device even if file with same
     * name already exists in safe mode - if the file exists, a temporary
     * file is put on device first and on success it is renamed to
     * receive original file name.
     *
     * @param fileData file content that must be transferred to device
     * @param fileName name of file that must be stored to device side
     * @throws IllegalArgumentException if parameters are invalid
     * @throws IOException in case of general exception
     * @throws TransferException in case if local or remote file can`t be opened
     *                           correctly
     */    
    private void putFileSafe(final byte fileData[], String fileName,
            boolean isPathNormalized) 
            throws TransferException, IOException {

        if (fileData == null || fileName == null || fileName.isEmpty()) {
            throw new IllegalArgumentException("invalid parameters");
        }
        
        /* ensure the fileName is normalized */
        String fullFileName =
                isPathNormalized ? fileName : normalizePath(fileName, true);
        
        if (!checkIfFileExists(fullFileName)) {
            transferFile(fileData, fullFileName);
        } else {
            // When the target exists, content goes to a sibling temporary file first and replaces
            // the target by rename only after the whole transfer succeeded, so a failed transfer
            // leaves the original file intact.
            String tmpFullFileName = getFullTmpFilePath(fullFileName);
            // A colliding temporary name aborts rather than overwrites, because the finally block
            // below would otherwise delete a file this call did not create.
            if (checkIfFileExists(tmpFullFileName)) {
                throw new TransferException(
                        "Temporary file for file put already exists");
            }

            try {
                transferFile(fileData, tmpFullFileName);

                ProxyCommand command =
                        sendCommand(new RenameFileCommand(
                                tmpFullFileName, fullFileName));

                // sendCommand already throws for any status other than 1, so this check only
                // repeats that rule.
                if (command.getStatus() != ProxyCommand.STATUS_OK) {
                    throw new TransferException(
                            "Could not rename file new transfered file");
                }
            } finally {
                try {
                    sendCommand(new DeleteFileCommand(tmpFullFileName));
                } catch(Exception e) {}
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void putFile(final byte fileData[], String fileName,
            boolean isPathNormalized)
            throws IllegalArgumentException, IOException, TransferException {
        
        // The safe mode depends on renaming on the device, so it is used only when the router
        // reports RenameFileCommand support.
        if (router.isCommandSupported(new RenameFileCommand())) {
            putFileSafe(fileData, fileName, isPathNormalized);
        } else {
            putFileUnsafe(fileData, fileName, isPathNormalized);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putFile(final byte fileData[], String fileName)
        throws IllegalArgumentException, IOException, TransferException {
        
        putFile(fileData, fileName, false);
    }

    /**
     * Gets file from device.
     *
     * @param remoteFileName
     *        name of file that must be transferred from device (path to)
     * @param localFileName
     *        name of file that must be stored locally (path to)
     * @throws IllegalArgumentException
     *         if parameters are invalid
     * @throws IOException
     *         in case of general exception
     * @throws TransferException
     *         in case if local or remote file can`t be opened correctly
     */
    @Override
    public void getFile(String remoteFileName, String localFileName)
        throws IllegalArgumentException, IOException, TransferException {

        if (remoteFileName == null || remoteFileName.isEmpty() ||
            localFileName == null || localFileName.isEmpty()) {
            throw new IllegalArgumentException("invalid parameters");
        }

        class FileReader extends FileTransferer {
            byte[] fileData;
            int fileSize;

            FileReader(String fileName) {
                super(fileName);
            }

            @Override
            int getIOMode() { return OpenFileCommand.READ; }

            @Override
            int getFileSize() { return fileSize; }
            
            @Override
            FileCommand getTransferCommand(int offset, int length) {
                // The empty buffer sets the requested part length; the device response carries the
                // actual data and offset.
                byte[] data = new byte[length];                
                return new GetFilePartCommand(fileName, fileHandle,
                        data, offset);
            }

            @Override
            void processOpenResponse(ProxyCommand response) {
                // The buffer is sized from the size reported on open; processTransferResponse
                // copies each returned part into it at the part's offset.
                fileSize = ((OpenFileCommand) response).fileSize;
                fileData = new byte[fileSize];
            }

            @Override
            void processTransferResponse(ProxyCommand response) {
                GetFilePartCommand transferResponse =
                        (GetFilePartCommand) response;
                System.arraycopy(transferResponse.data, 0, fileData,
                        transferResponse.offset, transferResponse.data.length);
            }
        };
        
        FileReader reader = new FileReader(normalizePath(remoteFileName, true));
        
        reader.transferFile();
        
        try {
            Files.write(Paths.get(localFileName), reader.fileData);
        } catch(Exception e) {
            throw new TransferException("unable to write into file " + 
                                        localFileName);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteDir(String dirName)
            throws IllegalArgumentException, IOException, TransferException {
        
        if (dirName == null || dirName.isEmpty()) {
            throw new IllegalArgumentException("invalid parameter");
        }
        
        sendCommand(new DeleteDirCommand(normalizePath(dirName, false)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteFile(String fileName)
            throws IllegalArgumentException, IOException, TransferException {

        if (fileName == null || fileName.isEmpty()) {
            throw new IllegalArgumentException("invalid parameter");
        }
        
        sendCommand(new DeleteFileCommand(normalizePath(fileName, true)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] listDirContents(String dirName) 
            throws IllegalArgumentException, IOException, TransferException {

        if (dirName == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
        
        ProxyCommand command =
                sendCommand(new ListDirCommand(normalizePath(dirName, false)));

        return command != null ? ((ListDirCommand) command).contents : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void makeDir(String dirName)
            throws IllegalArgumentException, IOException, TransferException {
        
        if (dirName == null || dirName.isEmpty()) {
            throw new IllegalArgumentException("invalid parameter");
        }
        
        sendCommand(new MakeDirCommand(normalizePath(dirName, true)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeWorkDir(String dirName)
            throws IllegalArgumentException, IOException, TransferException {

        if (dirName == null || dirName.isEmpty()) {
            throw new IllegalArgumentException("invalid parameter");
        }
        
        ProxyCommand command =
                sendCommand(new ChangeWorkDirCommand(
                        normalizePath(dirName, true)));

        if (command != null) {
            // The directory name returned by the device is kept as the new working directory, not
            // the locally normalized one.
            currentWorkingDir = ((ChangeWorkDirCommand) command).dirName;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String printWorkDirCommand() throws IOException, TransferException {
        return currentWorkingDir;
    }
    
    /**
     * Implementation of generic file tranfer logic used
     * to transfer whole file to device in parts.
     */
    private abstract class FileTransferer {
        
        /** Name of device-side file */
        String fileName;
        
        /** Identifier of file opened on device-side */
        int fileHandle;

        /**
         * Get IO mode based on transfer command that must be sent
         * for the file transfer.
         *
         * @return IO mode: read, write and so on
         */
        abstract int getIOMode();
        
        /**
         * Get size of the transferred file.
         *
         * @return file size
         */
        abstract int getFileSize();

        /**
         * Get object that must be used for file transfering.
         * E.g. GetFilePartCommand when downloading file from device.
         *
         * @param offset offset of the file part that must be read
         * @param size size of the file part that must be read
         * @return object to be used for file transfer
         */
        abstract FileCommand getTransferCommand(int offset, int size);

        /**
         * This method is called to process response from device
         * after opening transferred file.
         * 
         * @param response response received from device
         */
        abstract void processOpenResponse(ProxyCommand response);

        /**
         * This method is called to process response from device
         * after transferring a part of the file to/from device.
         * 
         * @param response response received from device
         */
        abstract void processTransferResponse(ProxyCommand response);

        
        FileTransferer(String fileName) {
            this.fileName = fileName;
        }

        /**
         * Split file into chunks size of FILE_PART_SIZE_LIMIT,
         * return array of chunk offsets followed by the file size
         */
        private int[] getFilePartOffsets() {
            int fileSize = getFileSize();
            // Number of chunks rounded up: with the 3500-byte limit, a 7100-byte file gives 7100 /
            // 3500 = 2 plus 1 for the 100-byte remainder, so 3 chunks.
            int length = fileSize / FILE_PART_SIZE_LIMIT
                    + (fileSize % FILE_PART_SIZE_LIMIT > 0 ? 1 : 0);
            int ret[] = new int[length+1];
            for (int i=0; i<length; i++) {
                ret[i] = i*FILE_PART_SIZE_LIMIT;
            }
            // The trailing file size lets the caller compute every chunk length as the difference
            // of neighbours; for 7100 bytes the array is {0, 3500, 7000, 7100}, giving lengths
            // 3500, 3500 and 100. An empty file yields {0}, so no part command is sent.
            ret[length] = fileSize;
            return ret;
        }

        
        /**
         * Transfer file to or from device.
         *
         * @throws                   IllegalArgumentException if parameters
         *                           are invalid
         * @throws IOException       in case of general exception
         * @throws TransferException in case if local or remote file can`t be
         *                           opened correctly
         */
        public void transferFile()
                throws IllegalArgumentException, IOException, TransferException {
            
            ProxyCommand response = sendCommand(
                    new OpenFileCommand(fileName, getIOMode()));
            
            // The handle is stored before processOpenResponse runs so that later part and close
            // commands can refer to the opened device file.
            fileHandle = ((OpenFileCommand) response).fileHandle;
            processOpenResponse(response);

            // Offsets are computed only after processOpenResponse, because for downloads
            // getFileSize depends on the size reported by the open response.
            int[] fileParts = getFilePartOffsets();
            try {
                for (int i = 0; i < fileParts.length - 1; i++) {
                    response = sendCommand(
                            getTransferCommand(fileParts[i],
                                    fileParts[i+1] - fileParts[i]));

                    processTransferResponse(response);
                }
            } finally {
                sendCommand(new CloseFileCommand(fileName, fileHandle));
            }
        }
    }
    
    /**
     * @param path to find root for
     * @return the path root in the specified path or null
     */
    private String getPathRoot(String path) {
        for (String root : fsRoots) {
            // When paths are case sensitive and startsWith fails, the case-insensitive comparison
            // is still tried, so a root may match regardless of case either way. The first
            // matching root in fsRoots order wins.
            if ((isPathCaseSensitive && path.startsWith(root)) ||
                (path.length() >= root.length() &&
                 path.substring(0, root.length()).equalsIgnoreCase(root))) {
                return root;
            }
        }
        
        return null;
    }
    
    /**
     * @param fullPath full path to get file path of
     * @return path of file
     */
    private String getFilePath(String fullPath) {
        // Expects at least one separator in the path; normalized paths always contain one after
        // their root.
        return fullPath.substring(0, fullPath.lastIndexOf(fileSeparator));
    }
    
    /**
     * @param fullPath full file name to get tempfile name for
     * @return temporary file name
     */
    private String getTmpFileName(String fullPath) {
        
        String fileName = fullPath.substring(fullPath.
                lastIndexOf(fileSeparator) + 1);
        
        /* generate tmp file suffix */
        String suffix = String.format("%03d", (new Random()).nextInt(999));

        // The suffix replaces everything after the first dot: "a.tar.gz" becomes "a.007", and a
        // name with no dot or a leading dot such as ".cfg" gets the suffix appended, giving
        // ".cfg.007".
        int extPos = fileName.indexOf('.');

        return extPos > 0 ?
            fileName.substring(0, extPos + 1) + suffix :
            fileName + "." + suffix;
    }
    
    /**
     * @param filePath file path to get full temporary file path for
     * @return full path to temporary processing file.
     */
    private String getFullTmpFilePath(String filePath) {
        return new StringBuffer(getFilePath(filePath)).append(fileSeparator).
                append(getTmpFileName(filePath)).toString();
    }
    
    /**
     * @param fileName file to check existence
     * @return file exists or not
     */
    private boolean checkIfFileExists(String fileName) throws IOException {
        // The probe opens the file in mode 1, the same mode getFile uses for downloads, and closes
        // the handle again on success so no handle stays open on the device.
        boolean result = true;
        
        try {
            ProxyCommand response = sendCommand(new OpenFileCommand(fileName,
                    OpenFileCommand.READ));
            // sendCommand only returns a response whose status is 1, so this branch is never
            // taken; a missing file reaches the catch below only when the device answers with
            // status 4.
            if (response.status != ProxyCommand.STATUS_OK) {
                result = false;
            } else {
                sendCommand(new CloseFileCommand(fileName,
                        ((OpenFileCommand) response).fileHandle));
            }
        } catch(IllegalArgumentException e) {
            result = false;
        }
        
        return result;
    }
    
    /**
     * @param path path to get normalized
     * @param isFile path to normalize represent file or not file?
     * @return normalized file or dir name
     */
    private String normalizePath(String path, boolean isFile)
            throws IllegalArgumentException {
        
        String root = getPathRoot(path);
        // A path without a known root is treated as relative to the current working directory;
        // when no working directory was obtained, relative paths are rejected.
        if (root == null && currentWorkingDir != null) {
            path = currentWorkingDir + fileSeparator + path;
            root = getPathRoot(path);
        }
        
        if (root == null) {
            throw new IllegalArgumentException(
                    (isFile ? "file not found " : "directory not found ") + path);
        }

        String strSeparator = String.valueOf(fileSeparator);
        // String.split takes a regular expression, so a backslash separator has to be escaped as
        // "\\\\".
        String regSeparator = "\\";
        if (strSeparator.equals(regSeparator)) {
            regSeparator = "\\\\";
        } else {
            regSeparator = strSeparator;
        }

        // Empty components, from doubled or trailing separators, are dropped along with "." in the
        // loop.
        String comps[] = (path.substring(root.length())).split(regSeparator);
        
        // comps[0..last) is rebuilt in place as a stack of kept names; ".." pops one entry but
        // never climbs above the root. For example "a/./b/../c" under root "/" gives "/a/c".
        int last = 0;
        for (int i = 0; i < comps.length; i++) {
            /* expand path. */
            if (comps[i].equals(CURRENT_DIR) ||
                comps[i].isEmpty()) {
                continue;
            } else if (comps[i].equals(PARENT_DIR)) {
                if (last > 0) {
                    last--;
                }
            } else {
                if (last < i) {
                    comps[last] = comps[i];
                }
                
                last++;
            }
        }
        
        StringBuilder sb = new StringBuilder();
        
        sb.append(root);
        
        // The root is always followed by exactly one separator, so a path that is only a root
        // normalizes to the root plus separator.
        if (!root.endsWith(strSeparator)) {
            sb.append(fileSeparator);
        }
        
        if (last > 0) {
            sb.append(comps[0]);
            
            for (int i = 1; i< last; i++) {
                sb.append(fileSeparator).append(comps[i]);
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Sends command and waits for response. Throws exception in case of non-OK
     * result.
     *
     * @param command command to send
     * @throws IllegalArgumentException in case of status is STATUS_ERR_BAD_ARG
     * @throws TransferException        in case of any other non-OK status,
     *                                  or result is null
     * @throws IOException              in case of general exception
     */
    ProxyCommand sendCommand(ProxyCommand command)
             throws IllegalArgumentException, IOException, TransferException {
        
        ResponseWaiter waiter = new ResponseWaiter();
        
        ProxyCommand response = null;
        // The waiter is only blocked on when the router accepted the command, so an unsupported
        // command never waits.
        if(router.sendCommand(command, waiter)) {
            response = waiter.waitForResponse();
        }
        
        // Every status other than 1 is a failure; a null response also covers the case where the
        // router refused to send the command, which is reported as "unsupported command".
        if (response == null ||
                response.status != ProxyCommand.STATUS_OK)
        {
            String exMessage = (response != null) ? ((TransferCommand)response).errorDetails
                                                  : "unsupported command";
            // Status 4 becomes IllegalArgumentException rather than TransferException;
            // checkIfFileExists relies on that split to tell a missing file from other failures.
            if (response != null &&
                response.status == ProxyCommand.STATUS_INVALID_ARGUMENT) {
               throw new IllegalArgumentException(exMessage);
            }
            
            throw new TransferException(exMessage);
        }

        return response;
    }
}
