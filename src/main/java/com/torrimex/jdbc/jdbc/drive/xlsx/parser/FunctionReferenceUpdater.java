package com.torrimex.jdbc.jdbc.drive.xlsx.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse a formula to extract the row numbers of its references, so that the
 * formula can be rebuilt for another line.
 */
public class FunctionReferenceUpdater {
	public static FunctionReferenceUpdater INSTANCE = new FunctionReferenceUpdater();

	int currentLineNumber;

	public static class Bloc {
		boolean isNumberPosition;
		String data;

		// in case of a position, the real position is evaluated at
		// recompile
		int offset;

		public String toString(int currentLine) {
			if (isNumberPosition) {
				return "" + (currentLine + offset);
			}
			return data;
		}
	}

	class _Bloc {
		boolean isString = false;
		boolean isFunc = false;

		String data = "";

		@Override
		public String toString() {
			if (isString) {
				return data;
			}
			// Row numbers never start with 0.
			String regex = "([$]?)([A-Z]+)([$]?)([1-9][0-9]*)";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(data);

			String ret = data;
			int offset = 0;
			while (matcher.find()) {
				int start = matcher.start(4);
				if (start > -1) {
					int end = matcher.end(4);

					String extract = "¤µ§" + data.substring(start, end) + "§µ¤";
					ret = ret.substring(0, start + offset) + extract + ret.substring(end + offset);
					// The two markers add six characters in total, so later match positions in ret
					// shift by this amount.
					offset += 6;
				}
			}
			return ret;
		}
	}

	public List<Bloc> parse(String formula, int numberReferenceLine) {
		List<_Bloc> list = new ArrayList<_Bloc>();
		_Bloc currentBloc = new _Bloc();
		for (char c : formula.toCharArray()) {
			// Every quote toggles string mode. A doubled quote "" inside a literal closes one
			// string bloc and opens the next, so joining the blocs in order rebuilds the original
			// text.
			if (c == '"') {
				if (currentBloc.isString) {
					// closing a string
					currentBloc.data = currentBloc.data + c;
					list.add(currentBloc);
					currentBloc = new _Bloc();
				} else {
					// The text before the quote is added even when it is empty, which produces an
					// empty bloc.
					list.add(currentBloc);
					// opening a string, so reset
					currentBloc = new _Bloc();
					currentBloc.data = currentBloc.data + c;
					currentBloc.isString = true;
				}
			} else {
				currentBloc.data = currentBloc.data + c;
			}
		}
		// _Bloc has no equals, so this is an identity check. It adds the last bloc unless a
		// closing quote already added it, and an unclosed string stays a string bloc.
		if (!list.contains(currentBloc))
			list.add(currentBloc);
		List<Bloc> blocs = new ArrayList<Bloc>();
		for (_Bloc bloc : list) {
			if (bloc.isString) {
				Bloc item = new Bloc();
				item.data = bloc.data;
				blocs.add(item);
				continue;
			}
			String regex = "([$]?)([A-Z]+)([$]?)([1-9][0-9]*)";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(bloc.data);
			boolean matches = false;
			int textStart = 0;
			while (matcher.find()) {
				matches = true;
				int start = matcher.start(4);
				// Only a relative row (no '$') becomes a position bloc, following the new row; an
				// absolute row is left inside the surrounding text, because textStart does not
				// move past it.
				if (start > -1 && matcher.group(3).isEmpty()) {
					Bloc item = new Bloc();
					item.data = bloc.data.substring(textStart, start);
					blocs.add(item);
					/*
					 * Add position offset
					 */
					int end = matcher.end(4);
					String extract = bloc.data.substring(start, end);
					item = new Bloc();
					item.data = extract;
					// The offset is relative to the reference line. For example, row 3 parsed with
					// numberReferenceLine 1 gives offset 2, and toString(5) then yields "7".
					item.offset = Integer.parseInt(item.data) - numberReferenceLine;
					item.isNumberPosition = true;
					blocs.add(item);
					textStart = end;
				}
			}
			// This keeps the text after the last converted reference.
			if (matches && textStart < bloc.data.length()) {
				Bloc item = new Bloc();
				item.data = bloc.data.substring(textStart);
				blocs.add(item);
			}
			if (!matches) {
				Bloc item = new Bloc();
				item.data = bloc.data;
				blocs.add(item);
			}
		}
		return blocs;
	}

	public static void main(String[] args) {
		String formula = "concatener($L$3+\"\"+L4+\"fe\"\"fef\"   L6  )";
		List<Bloc> list = INSTANCE.parse(formula, 1);
		String result = "";
		for (Bloc bloc : list) {
			result += bloc.toString(5);
		}
		System.out.println(formula);
		System.out.println(result);

	}
}
