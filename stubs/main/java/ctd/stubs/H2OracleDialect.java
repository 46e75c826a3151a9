package ctd.stubs;

import org.hibernate.dialect.Oracle10gDialect;

/**
 * Stands in for the Oracle database's dialect on its stand-in, H2 in Oracle mode: the program's HQL is
 * Oracle-flavoured (str() as to_char, rownum paging, sequences from dual), which H2 in Oracle mode runs;
 * only the list of sequences is read from H2's information_schema.
 */
public class H2OracleDialect extends Oracle10gDialect {

	@Override
	public String getQuerySequencesString() {
		return "select sequence_name from information_schema.sequences";
	}
}
