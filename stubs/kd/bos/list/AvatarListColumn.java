/* Stand-in for the platform host: an avatar (image) list column. */
package kd.bos.list;

public class AvatarListColumn extends ListColumn {
}
