package com.torrimex.jdbc.common;

import com.torrimex.jdbc.common.parser.SelectMetaData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.OrderByElement;

/**
 * Comparateur de lignes par colonne.
 *
 */
public abstract class RowComparator implements Comparator<RowData> {

    private List<OrderByElement> orderBy = new ArrayList<OrderByElement>();
    protected ColumnMetaDataSet colMd;

    /**
     * Instancie un comparateur de lignes
     *
     * @param colMd
     * @param select
     */
    public RowComparator(ColumnMetaDataSet colMd, SelectMetaData select) throws Exception {
        // liste des noms des colonnes
        if (select.getOrderByElements() != null) {
            // Only plain column references can be sorted on; expressions are rejected when built.
            for (Object o : select.getOrderByElements()) {
                OrderByElement e = (OrderByElement) o;
                // filter expressions - only use Columns and not functions on columns
                if (!(e.getExpression() instanceof Column)) {
                	throw new Exception(Messages.getString("RowComparator.0")); //$NON-NLS-1$
                } else {
                    orderBy.add(e);
                }
            }
        }
        // A comparator with no sort keys is refused at construction.
        if (orderBy.isEmpty()) {
        	throw new Exception(Messages.getString("RowComparator.1"));   //$NON-NLS-1$
        }
        this.colMd = colMd;

    }

    public int compare(RowData o1, RowData o2) {
        String[] r1 = o1.colData;
        String[] r2 = o2.colData;
        // colonnes
        for (OrderByElement e : orderBy) {
            // ordre ascendant ou descendant
            int modifier = (e.isAsc() ? 1 : -1);
            // comparer les colonnes 
            try {
            	// The column index is looked up on every comparison, not cached.
            	int i = getColumnIndex(e);
            	String s1 = r1[i];
                String s2 = r2[i];
				// A reverse ordering comes from the sign change below, so subclasses always
				// compare ascending.
				int compare = compare(s1, s2, i);
                if (compare != 0) {
	                // A DESC element flips the sign of the result.
	                return compare * modifier;
	            }
				
			} catch (Exception e1) {
				// A column that is not in the result set is reported, not skipped.
				throw new IllegalArgumentException(e1.getMessage(), e1);
			}
        }
        // toutes les colonnes sont egales
        return 0;
    }

	private int getColumnIndex(OrderByElement e) throws Exception {
		// Labels (aliases) are matched before catalog names, both ignoring case and quotes, as a
		// quoted alias keeps its quotes in its label.
		String name = ((Column) e.getExpression()).getColumnName().replace("\"", "");
		for(int i=0;i<colMd.getColumns().size();i++){
			if (colMd.getColumnMetaData(i).getColumnLabel().replace("\"", "").equalsIgnoreCase(name)){
				return i;
			}
		}
		for(int i=0;i<colMd.getColumns().size();i++){
			if (colMd.getColumnMetaData(i).getColumnName().equalsIgnoreCase(name)){
				return i;
			}
		}
		throw new Exception(Messages.getString("RowComparator.2")+((Column) e.getExpression()).getColumnName()+Messages.getString("RowComparator.3")); //$NON-NLS-1$ //$NON-NLS-2$
	}

    /**
     * Effectue la comparaison des deux colonnes contenant respectivement s1 et s2
     *
     * @param s1
     * @param s2
     * @param i
     * @return negatif si s1 < s2 ,
     *         positif            si s1 > s2 ,
     *         nul si s1 = s2
     */
    protected abstract int compare(String s1, String s2, int i);


}
