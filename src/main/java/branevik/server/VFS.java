package branevik.server;

/**
 * The virtual file system a LocalFile belongs to. LocalFile only takes and keeps it.
 */
public class VFS{
}
