// Stand-in for the device's file transfer service (com.oracle.transfer commands), for running the proxy without a device.
package standin.device;

import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.transfer.ChangeWorkDirCommand;
import com.oracle.transfer.CloseFileCommand;
import com.oracle.transfer.DeleteDirCommand;
import com.oracle.transfer.DeleteFileCommand;
import com.oracle.transfer.GetFilePartCommand;
import com.oracle.transfer.GetTransferInitialCommand;
import com.oracle.transfer.ListDirCommand;
import com.oracle.transfer.MakeDirCommand;
import com.oracle.transfer.OpenFileCommand;
import com.oracle.transfer.PutFilePartCommand;
import com.oracle.transfer.RenameFileCommand;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The device's file system as the transfer commands see it: device path "/a/b" is the real file
 * {@code <root>/files/a/b}. One root "/", separator '/', case sensitive. The working directory and
 * the open file handles start afresh with each GetTransferInitialCommand (the first exchange of a
 * connection). A missing path or one outside the root is answered with status 4
 * (STATUS_INVALID_ARGUMENT), other file system errors with status 6 (STATUS_IO_ERROR).
 */
class TransferHandler {
    private final Path files;
    private Path cwd;
    private final Map<Integer, Path> handles = new HashMap<>();
    private int lastHandle;

    TransferHandler(StandInDevice device) {
        files = new File(device.root(), "files").toPath().toAbsolutePath().normalize();
        files.toFile().mkdirs();
        cwd = files;
    }

    void initial(GetTransferInitialCommand request, CommandChannel channel) throws Exception {
        answer(channel, (s, d) -> new GetTransferInitialCommand(request, s, d), reply -> {
            cwd = files;
            handles.clear();
            reply.fileSeparator = '/';
            reply.isPathCaseSensitive = true;
            reply.workingDir = "/";
            reply.fsRoots = new String[]{"/"};
        });
    }

    void changeWorkDir(ChangeWorkDirCommand request, CommandChannel channel) throws Exception {
        answer(channel, (s, d) -> new ChangeWorkDirCommand(request, s, d), reply -> {
            cwd = directory(request.dirName);
            reply.dirName = devicePath(cwd);
        });
    }

    void listDir(ListDirCommand request, CommandChannel channel) throws Exception {
        answer(channel, (s, d) -> new ListDirCommand(request, s, d), reply -> {
            try (Stream<Path> entries = Files.list(directory(request.dirName))) {
                // directories end with the separator, as a device's file connection lists them
                reply.contents = entries.map(p -> p.getFileName() + (Files.isDirectory(p) ? "/" : ""))
                        .sorted().toArray(String[]::new);
            }
        });
    }

    void makeDir(MakeDirCommand request, CommandChannel channel) throws Exception {
        answer(channel, (s, d) -> new MakeDirCommand(request, s, d), reply -> Files.createDirectory(resolve(request.dirName)));
    }

    void deleteDir(DeleteDirCommand request, CommandChannel channel) throws Exception {
        answer(channel, (s, d) -> new DeleteDirCommand(request, s, d), reply -> {
            Path dir = directory(request.dirName);
            if (dir.equals(files)) {
                throw new Refusal(ProxyCommand.STATUS_INVALID_ARGUMENT, "cannot remove the root " + request.dirName);
            }
            Files.delete(dir);
        });
    }

    void deleteFile(DeleteFileCommand request, CommandChannel channel) throws Exception {
        answer(channel, (s, d) -> new DeleteFileCommand(request, s, d), reply -> Files.delete(file(request.fileName)));
    }

    void renameFile(RenameFileCommand request, CommandChannel channel) throws Exception {
        answer(channel, (s, d) -> new RenameFileCommand(request, s, d),
                reply -> Files.move(file(request.fileName), resolve(request.newFileName), StandardCopyOption.REPLACE_EXISTING));
    }

    /**
     * READ reports the size of an existing file; WRITE creates the file or empties it.
     */
    void openFile(OpenFileCommand request, CommandChannel channel) throws Exception {
        answer(channel, (s, d) -> new OpenFileCommand(request, s, d), reply -> {
            Path path = request.mode == OpenFileCommand.READ ? file(request.fileName) : resolve(request.fileName);
            if (request.mode == OpenFileCommand.WRITE) {
                Files.write(path, new byte[0]);
            }
            reply.fileSize = (int) Files.size(path);
            reply.fileHandle = ++lastHandle;
            handles.put(reply.fileHandle, path);
        });
    }

    /**
     * Reads up to data.length bytes at offset; the reply's data holds the bytes read.
     */
    void getFilePart(GetFilePartCommand request, CommandChannel channel) throws Exception {
        answer(channel, (s, d) -> new GetFilePartCommand(request, s, d), reply -> {
            try (RandomAccessFile f = new RandomAccessFile(handle(request.fileHandle).toFile(), "r")) {
                f.seek(request.offset);
                byte[] data = new byte[request.data.length];
                reply.data = Arrays.copyOf(data, Math.max(0, f.read(data)));
            }
        });
    }

    void putFilePart(PutFilePartCommand request, CommandChannel channel) throws Exception {
        answer(channel, (s, d) -> new PutFilePartCommand(request, s, d), reply -> {
            try (RandomAccessFile f = new RandomAccessFile(handle(request.fileHandle).toFile(), "rw")) {
                f.seek(request.offset);
                f.write(request.data);
            }
        });
    }

    void closeFile(CloseFileCommand request, CommandChannel channel) throws Exception {
        answer(channel, (s, d) -> new CloseFileCommand(request, s, d), reply -> {
            handle(request.fileHandle);
            handles.remove(request.fileHandle);
        });
    }

    /** Builds the reply of a command with the given status and error details. */
    private interface Reply<T> {
        T build(byte status, String errorDetails);
    }

    /** Does a command's work on the file system and fills in its OK reply. */
    private interface Work<T> {
        void run(T reply) throws IOException;
    }

    /** A refusal with the status and message the device answers. */
    @SuppressWarnings("serial")
    private static class Refusal extends IOException {
        final byte status;

        Refusal(byte status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Runs the work and sends its OK reply, or the reply with the status and message of its failure.
     */
    private synchronized <T extends ProxyCommand> void answer(CommandChannel channel, Reply<T> reply, Work<T> work)
            throws Exception {
        T ok = reply.build(ProxyCommand.STATUS_OK, null);
        byte status = ProxyCommand.STATUS_IO_ERROR;
        String details;
        try {
            work.run(ok);
            channel.send(ok);
            return;
        } catch (Refusal e) {
            status = e.status;
            details = e.getMessage();
        } catch (NoSuchFileException e) {
            status = ProxyCommand.STATUS_INVALID_ARGUMENT;
            details = "not found " + devicePath(Path.of(e.getFile()));
        } catch (FileAlreadyExistsException e) {
            details = "already exists " + devicePath(Path.of(e.getFile()));
        } catch (DirectoryNotEmptyException e) {
            details = "directory not empty " + devicePath(Path.of(e.getFile()));
        } catch (IOException e) {
            details = e.toString();
        }
        channel.send(reply.build(status, details));
    }

    /**
     * The real file of a device path, absolute ("/...") or relative to the working directory.
     */
    private Path resolve(String path) throws Refusal {
        Path p = (path.startsWith("/") ? files : cwd).resolve(path.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(files)) {
            throw new Refusal(ProxyCommand.STATUS_INVALID_ARGUMENT, "path outside root " + path);
        }
        return p;
    }

    private Path directory(String path) throws Refusal {
        Path p = resolve(path);
        if (!Files.isDirectory(p)) {
            throw new Refusal(ProxyCommand.STATUS_INVALID_ARGUMENT, "directory not found " + path);
        }
        return p;
    }

    private Path file(String path) throws Refusal {
        Path p = resolve(path);
        if (!Files.isRegularFile(p)) {
            throw new Refusal(ProxyCommand.STATUS_INVALID_ARGUMENT, "file not found " + path);
        }
        return p;
    }

    private Path handle(int handle) throws Refusal {
        Path p = handles.get(handle);
        if (p == null) {
            throw new Refusal(ProxyCommand.STATUS_INVALID_ARGUMENT, "invalid file handle " + handle);
        }
        return p;
    }

    /** The device path of a real file under the root. */
    private String devicePath(Path p) {
        return "/" + files.relativize(p.toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
    }
}
