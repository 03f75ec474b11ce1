package com.ralnoro.access.salesforce;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SFTrace
{
	/**
	 * Relative path, so the file lands in the process's working directory; it is opened in append
	 * mode, so earlier runs' output is kept.
	 */
	public static String traceFile = "zz_JavaDebug.txt";

	/**
	 * While null, every trace call opens the file, writes, and closes it again. Once set,
	 * getPrintWriter hands back this writer and donePrintWriter leaves it open.
	 */
	public static PrintWriter printWriter = null;

	//--------------------------------------------------
	// Optional public fields, change or not as desired
	//--------------------------------------------------
	public static boolean prefixEnabled = true;
	public static String  stackTraceMessage = "SFTrace stack trace:";

	//-------------------
	// Printable utilities
	//-------------------

	public static String pad(String str, int len)
	{
		// Left-justifies and never truncates, e.g. pad("id", 5) gives "id   " but pad("name", 2)
		// gives "name".
		return String.format("%-" + len + "s", str);
	}
	
	/**
	 * Joins simple names with ", ", e.g. {String, int} gives "String, int"; an empty array gives
	 * "".
	 */
	public static String classList(Class[] arry)
	{
		String ret = "";
		for (Class cls : arry) ret += cls.getSimpleName() + ", ";
		// Drops the trailing ", " left by the loop; skipped when nothing was appended.
		if (ret.length() > 0) ret = ret.substring(0, ret.length() - 2);
		return ret;
	}

	public static String parmList(Constructor cnstr)
	{
		return classList(cnstr.getParameterTypes());
	}

	public static String parmList(Method meth)
	{
		return classList(meth.getParameterTypes());
	}	

	public static void sleep(int millisecs)
	{
		// An interrupt ends the sleep early and is swallowed; the thread's interrupted status is
		// not restored.
		try { Thread.sleep(millisecs); } catch (InterruptedException e) { }
	}

	//-------------------
	// Open/close stuff
	//-------------------

	// Retrieve or create a PrintWriter that can be used to write a message
	// to a log file.
	public static PrintWriter getPrintWriter() throws Exception
	{
		Exception savedException = null;
		if (printWriter != null) return printWriter;
		// Up to 10 attempts, 10 ms apart, about 100 ms in all. Only FileNotFoundException is
		// retried; any other IOException propagates at once.
		for (int count = 0; count < 10; count++)
		{
			try
			{
				return new PrintWriter(new BufferedWriter(new FileWriter(traceFile, true)));
			}
			catch (FileNotFoundException e)
			{
				// Log file could not be opened, wait a bit and try again.
				savedException = e;
				sleep(10);
			}
		}
		// Reached only after all 10 attempts failed, so savedException is non-null here.
		throw savedException;
	}

	// Finalize the PrintWriter that was retrieved from getPrintWriter.  Close and
	// deallocate it if necessary.
	public static void donePrintWriter(PrintWriter writer) throws Exception
	{
		// Closes only writers opened per call; a shared printWriter stays open.
		if (printWriter == null) writer.close();  
	}

	//-------------------------------------
	// Get the prefix message.  Can be empty so long as the caller-supplied
	// message is not empty.
	//-------------------------------------

	public static String getMessagePrefix()
	{
		if (! prefixEnabled) return "";
		String timeStamp = (new SimpleDateFormat("HH:mm:ss.SSS")).format(new Date());
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Frame 1 is this method, so this is SFTrace's own class name. The loop returns the first
		// frame outside SFTrace, which is trace's caller.
		String ourClassName = stackTrace[1].getClassName();
		for (int i = 1; i < stackTrace.length; i++)
		{
			StackTraceElement element = stackTrace[i];
			String className = element.getClassName();
			String methodName = element.getMethodName();
			int lineNumber = element.getLineNumber();
			if (!className.equals(ourClassName))
			{
				className = className.substring(className.lastIndexOf('.') + 1);
				// The JVM names constructors "<init>" in stack frames.
				methodName = methodName.replace("<init>", "<constructor>");
				return timeStamp + " " + className + "." + methodName + ":" + lineNumber;
			}
		}
		// Reached only if every frame belongs to SFTrace.
		return timeStamp + " ERROR: Unable to get info (bad stackTrace)";
	}

	//-------------------
	// Public trace options (write to log file)
	//-------------------

	// Write a trace message to the log file.
	// Message is prefixed with time, class, method and line number.
	public static void trace(String message)
	{
		try
		{
			String prefix = getMessagePrefix();
			// ": " only when both parts are non-empty, so neither side gets a dangling separator.
			String sep = (prefix.length() > 0 && message.length() > 0) ? ": " : "";
			message = prefix + sep + message;
			// Prefix disabled and no message; without this the log would get a blank line.
			if (message.length() == 0) message = "<empty> No trace message given AND "
				+ "SFTrace.prefixEnabled is false";
			PrintWriter writer = getPrintWriter();
			writer.println(message);
			donePrintWriter(writer);
		}
		catch (Throwable e) { }
	}

	// Log a trace message without a message.
	public static void trace()
	{
		trace("");
	}

	// Log a message and stack trace
	public static void stackTrace(Throwable cause)
	{
		try
		{
			PrintWriter writer = getPrintWriter();
			cause.printStackTrace(writer);
			donePrintWriter(writer);
		}
		catch (Throwable e) { }
	}

	// Log a default (synthetic) stack trace
	public static void stackTrace()
	{
		stackTrace(new Exception(stackTraceMessage));
	}

	//-------------------
	// Class information
	//-------------------

	// for comparing method list entries from classInfo
	private static Comparator<String> compareMethodList =
		new Comparator<String>()
		{
			public int compare(String str1, String str2)
			{
				// Collapses runs of spaces and removes the space after commas so split yields
				// exactly return type, name and parameter list. For example "    void  wait
				// (long, int)" gives ["void", "wait", "(long,int)"]. Overloads sort by name, then
				// by parameters.
				String[] str1Array = str1.trim().replaceAll("( )+", " ").replaceAll(", ", ",").split(" ");
				String[] str2Array = str2.trim().replaceAll("( )+", " ").replaceAll(", ", ",").split(" ");
				int cmp = str1Array[1].compareToIgnoreCase(str2Array[1]);
				if (cmp == 0) cmp = str1Array[2].compareToIgnoreCase(str2Array[2]);
				return cmp;
			}
		};


	// Dump class info to the log file
	public static void classInfo(Class clazz)
	{
		try
		{
			// Any output related variables and/or str.format strings have to
			// be declared within the main try-block to include any possible
			// exceptions that might be thrown.
			ArrayList<String> outLines = new ArrayList();
			PrintWriter writer = getPrintWriter();

			writer.println("-----------------------------------------------------------------------");
			writer.println("Info for class " + clazz.getSimpleName() + " (" + clazz.getName() + ")");
			writer.println("-----------------------------------------------------------------------");

			writer.println("Class hierarchy:");
			// First trace the class hierarchy by adding all the classes to
			// an ArrayList (from derived to base), then output that list in
			// the opposite order (begin with base class, indent successively
			// down to derived class).
			ArrayList<Class> hierarchy = new ArrayList();
			// Runs up to Object; an interface or primitive has no superclass, so its list holds
			// only itself.
			for (Class cls = clazz; cls != null; cls = cls.getSuperclass())
				hierarchy.add(cls);
			String pad = "    ";
			for (int i = hierarchy.size() - 1; i >= 0; --i)
			{
				writer.println(pad + hierarchy.get(i).getName());
				pad += "    ";
			}
			writer.println("");

			writer.println("Fields:");
			// Public fields only, inherited ones included; the same public-only rule applies to
			// constructors and methods below.
			Field[] fields = clazz.getFields();
			if (fields.length > 0)
			{
				outLines.clear();
				int maxlen1 = 0;
				for (Field field : fields)
					maxlen1 = Math.max(maxlen1, field.getName().length());
				for (Field field : fields)
					outLines.add(
						"    " + pad(field.getName(), maxlen1)
						+ " : " + field.getType().getSimpleName());
				// Each line starts with the padded field name, so this sorts by name.
				Collections.sort(outLines, String.CASE_INSENSITIVE_ORDER);
				for (String outLine : outLines) writer.println(outLine);
			}
			else writer.println("    <no fields found>");
			writer.println("");

			writer.println("Constructors:");
			Constructor[] constructors = clazz.getConstructors();
			if (constructors.length > 0)
			{
				outLines.clear();
				for (Constructor constructor : constructors)
					outLines.add(
						"    " + clazz.getSimpleName()
						+ " (" + parmList(constructor) + ")");
				Collections.sort(outLines, String.CASE_INSENSITIVE_ORDER);
				for (String outLine : outLines) writer.println(outLine);
			}
			else writer.println("    <no constructors found>");
			writer.println("");

			writer.println("Methods:");
			Method[] methods = clazz.getMethods();
			if (methods.length > 0)
			{
				outLines.clear();
				int maxlen1 = 0, maxlen2 = 0;
				for (Method method : methods)
				{
					maxlen1 = Math.max(maxlen1, method.getReturnType().getSimpleName().length());
					maxlen2 = Math.max(maxlen2, method.getName().length());
				}
				for (Method method : methods)
					outLines.add(
						"    "
					  + pad(method.getReturnType().getSimpleName(), maxlen1)
					  + "  " + pad(method.getName(), maxlen2)
					  + "  (" + parmList(method) + ")");
				Collections.sort(outLines, compareMethodList);
				for (String outLine : outLines) writer.println(outLine);
			}
			else writer.println("    <no methods found>");

			donePrintWriter(writer);
		}
		catch (Throwable e) { }
	}


	// Dump info for an object's class to the log file
	public static void classInfo(Object object)
	{
		// The object must be non-null; this call is outside any try, so a null argument throws to
		// the caller.
		classInfo(object.getClass());
	}
}
