/* Stand-in for the platform host: an entry shown as cards instead of a grid. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
