package scan;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jess.Rete;

import scan.scheduler.Path;
import scan.scheduler.VisibilityWindow;

/**
 * Holds the working memory and the query builder over it, and reads the STK reports of a
 * constellation from Params.stk_path.
 */
public class Resource {

	private final Rete rete;
	private final QueryBuilder queryBuilder;

	public Resource() {
		rete = new Rete();
		queryBuilder = new QueryBuilder(rete);
	}

	public Rete getRete() {
		return rete;
	}

	public QueryBuilder getQueryBuilder() {
		return queryBuilder;
	}

	/**
	 * Rows of name-windows.csv: node1,node1-ant,node2,node2-ant,node2-cons,node2-pos,node2-type,tStart,tEnd
	 */
	public List<VisibilityWindow> getVisWin(String name) throws IOException {
		List<VisibilityWindow> windows = new ArrayList<VisibilityWindow>();
		for (String[] r : readSTK(name + "-windows.csv"))
			windows.add(new VisibilityWindow(r[0], r[1], r[2], r[3], r[4], r[5], r[6],
					Double.parseDouble(r[7]), Double.parseDouble(r[8])));
		return windows;
	}

	/**
	 * Rows of name-paths.csv: node1,node1-cons,node2,isl,tStart,tEnd
	 */
	public List<Path> getPaths(String name) throws IOException {
		List<Path> paths = new ArrayList<Path>();
		for (String[] r : readSTK(name + "-paths.csv"))
			paths.add(new Path(r[0], r[1], r[2], Boolean.parseBoolean(r[3]),
					Double.parseDouble(r[4]), Double.parseDouble(r[5])));
		return paths;
	}

	// The first line is the header.
	private List<String[]> readSTK(String file) throws IOException {
		try (CSVReader reader = new CSVReader(new FileReader(new File(Params.stk_path, file)), ',', '"', 1)) {
			return reader.readAll();
		}
	}
}
