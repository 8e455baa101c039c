/*
 * Concrete file-explorer screen with no members of its own; all behaviour comes from
 * FileExplorerActivity.
 */
package zalnedex.ucloud;

public class FileExplorerActivityLocal extends FileExplorerActivity {
}
