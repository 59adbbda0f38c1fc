/* Stand-in for the platform host: a list column of fixed template text. */
package kd.bos.list;

public class TemplateTextListColumn extends ListColumn {
}
