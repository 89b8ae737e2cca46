/*
 * Reports generic map locals and fields whose first type argument is a class listed in a
 * resources/className.txt file, or a superclass of one. On the first field or method visited, pre
 * reads that file into possibleKey as type descriptors. Generic signatures are split by
 * getKeySignature and getType and checked against possibleKey and possibleType. Matching locals
 * are reported at once, while matching fields are collected per class in fieldList and reported at
 * each putfield or putstatic that writes one of them.
 */
package com.custom.detector;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.BytecodeScanningDetector;
import edu.umd.cs.findbugs.SourceLineAnnotation;
import edu.umd.cs.findbugs.ba.ClassContext;
import edu.umd.cs.findbugs.visitclass.PreorderVisitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;
import java.util.TreeSet;

import org.apache.bcel.Const;
import org.apache.bcel.Repository;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LineNumberTable;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTypeTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.MethodGen;

public class MyDetector extends BytecodeScanningDetector {
	private final BugReporter bugReporter;
	/**
	 * Set once pre has run and never cleared in this class, so the key list is loaded once per
	 * detector instance, from the first class visited.
	 */
	boolean already = false;
	ArrayList<Field> fieldList = new ArrayList<Field>();

	public MyDetector(BugReporter bugReporter) {
		this.bugReporter = bugReporter;
	}

	/**
	 * Erased descriptors that a declared type must equal exactly, so map implementations not
	 * listed here are not matched.
	 */
	public ArrayList<String> possibleType = new ArrayList<String>() {
		{
			add("Ljava/util/HashMap;");
			add("Ljava/util/LinkedHashMap;");
			add("Ljava/util/TreeMap;");
			add("Ljava/util/Map;");
		}
	};

	public ArrayList<String> possibleKey = new ArrayList<String>();
	private ClassContext clsContext;
	private JavaClass jClass;
	private ConstantPool cp;
	private ConstantPoolGen cpg;
	private String path;


	public void visitClassContext(ClassContext classContext) {

		this.clsContext = classContext; // current class
		fieldList.clear(); // matching fields are kept per class

		if (classContext != null) {

			jClass = classContext.getJavaClass();

			cp = jClass.getConstantPool();

			cpg = new ConstantPoolGen(cp);
		}
		super.visitClassContext(classContext);
	}


	public void visitMethod(Method method) {



		if (!already) {

			// pre uses only the real source path from this annotation to find the key-class file;
			// jClass must already be set by visitClassContext.
			SourceLineAnnotation sourceAnnotation = new SourceLineAnnotation(jClass.getClassName(), getSourceFile(),1, 1, 1, 1);

			pre(sourceAnnotation);
			already = true;
		}

		MethodGen methodGen = new MethodGen(method, method.getName(), cpg);

		// Per the class file format, this table holds only variables with parameterized or
		// type-variable types, so raw maps never reach the loop; a method without the table is
		// skipped.
		LocalVariableTypeTable localVariableTypeTable = methodGen.getLocalVariableTypeTable();

		if (localVariableTypeTable == null)
			return;

		LocalVariable[] localVariable = localVariableTypeTable.getLocalVariableTypeTable();

		for (LocalVariable curVariable : localVariable) {

			String sigName = curVariable.getSignature();

			// For Ljava/util/HashMap<Lcom/x/K;Ljava/lang/String;>; the key is Lcom/x/K; and the
			// type is Ljava/util/HashMap;.
			String key = getKeySignature(sigName);

			String type = getType(sigName);

			if (key == null || type == null)
				continue;
			if (possibleKey.contains(key) && possibleType.contains(type)) {

				SourceLineAnnotation s = getSourceLine(clsContext, this, curVariable.getStartPC(), method);

				bugReporter.reportBug(new BugInstance(this, "MAP_KEY_UNEXPECTED", NORMAL_PRIORITY).addClass(this).addMethod(this)
						.addString(curVariable.getName()).addSourceLine(s));

			}
		}

	}

	public void visitField(org.apache.bcel.classfile.Field field) {

		if (!already) {

			SourceLineAnnotation sourceAnnotation = new SourceLineAnnotation(jClass.getClassName(), getSourceFile(),1, 1, 1, 1);

			pre(sourceAnnotation);

			already = true;
		}

		String sigName = field.getGenericSignature();

		if (sigName == null)
			return;

		String key = getKeySignature(sigName);

		String type = getType(sigName);

		if (key == null || type == null)
			return;

		if (possibleKey.contains(key) && possibleType.contains(type)) {

			// Kept for sawOpcode, which relies on fields being visited before method bytecode.
			fieldList.add(field);
		}
	}

	/**
	 * A write matches when its field name equals a recorded field's name and its erased descriptor
	 * is in possibleType; the owning class is not compared.
	 */
	public void sawOpcode(int seen) {

		// ins aload : 25 ==> getstatic : 178, putstatic : 179

		// aload0 : 42 ==> getfield : 180, putfield : 181

		switch (seen) {

			case Const.PUTSTATIC:

				for (Field curfield : fieldList) {

					if (getNameConstantOperand().equals(curfield.getName()) && possibleType.contains(getSigConstantOperand())) {

						bugReporter.reportBug(new BugInstance(this, "MAP_KEY_UNEXPECTED", NORMAL_PRIORITY).addClass(this)
								.addString(curfield.getName()).addSourceLine(this));

						// only the first matching field is reported
						return;
					}
				}

				break;

			case Const.PUTFIELD:

				for (Field curfield : fieldList) {

					if (getNameConstantOperand().equals(curfield.getName()) && possibleType.contains(getSigConstantOperand())) {

						bugReporter.reportBug(new BugInstance(this, "MAP_KEY_UNEXPECTED", NORMAL_PRIORITY).addClass(this)
								.addString(curfield.getName()).addSourceLine(this));

						// only the first matching field is reported
						return;
					}
				}

				break;

			default:
				break;
		}
	}

	public String getKeySignature(String GenericSignature) {

		// The key runs from after the first '<' to the first ';', which closes the first type
		// argument when it is a plain class type; the leading L and trailing ; are kept.
		int argsStart = GenericSignature.indexOf('<');
		int keyEnd = GenericSignature.indexOf(';');

		if (argsStart < 0 || keyEnd < 0)
			return null;

		return GenericSignature.substring(argsStart + 1, keyEnd + 1);
	}

	public String getType(String GenericSignature) {

		int argsStart = GenericSignature.indexOf('<');

		if (argsStart < 0)
			return null;

		// Everything before '<' plus ';' gives the erased descriptor, e.g.
		// Ljava/util/TreeMap<...>; gives Ljava/util/TreeMap;.
		StringBuilder sb = new StringBuilder(GenericSignature.substring(0, argsStart));
		sb.append(";");

		return sb.toString();
	}

	public SourceLineAnnotation getSourceLine(ClassContext classContext, PreorderVisitor visitor, int pc, Method m) {

		LineNumberTable lineNumbers = m.getLineNumberTable();

		String className = visitor.getDottedClassName();

		String sourceFile = visitor.getSourceFile();

		// Steps back one byte, clamped at 0, so the lookup lands on the instruction just before
		// the variable's scope begins; start pc 7 looks up pc 6, start pc 0 stays 0.
		pc--;
		pc = Math.max(pc, 0);

		int startLine = lineNumbers.getSourceLine(pc);

		return new SourceLineAnnotation(className, sourceFile, startLine, startLine, pc, pc);
	}

	public void pre(SourceLineAnnotation s) {


		String path = s.getRealSourcePath();




		TreeSet<String> keyClass = new TreeSet<String>();

		ArrayList<String> classname = new ArrayList<String>();



		String resourcePath = removepackage(path,getDottedClassName());




		Scanner sc = null;
		try {

			// A missing file is only logged; possibleKey then stays empty and nothing is reported.
			sc = new Scanner(new File(resourcePath));

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

		if (sc != null) {
			while (sc.hasNextLine()){

				// Each line is used as one class name exactly as read, with no trimming.
				String name = sc.nextLine();

				classname.add(name);
			}
			sc.close();
		}


		try {
			for (int j = 0; j < classname.size(); j++) {

				// A ClassNotFoundException ends the whole loop before addAll, so no key from the
				// file is added.
				JavaClass forbiddenClass = Repository.lookupClass(classname.get(j));

				JavaClass[] superclasses = forbiddenClass.getSuperClasses();

				// Superclasses are stored too, so a map keyed by an ancestor of a listed class
				// also matches.
				keyClass.add(qualifiedName(forbiddenClass.getClassName()));

				for (int i = 0; i < superclasses.length; i++)
					keyClass.add(qualifiedName(superclasses[i].getClassName()));

			}
			possibleKey.addAll(keyClass);
		}
		catch (ClassNotFoundException e){

			e.printStackTrace();
		}


	}

	public String qualifiedName(String s) {

		StringBuilder sb = new StringBuilder("L");
		sb.append(s);
		sb.append(";");
		// E.g. com.x.K gives Lcom/x/K;, the form getKeySignature returns.
		return sb.toString().replace('.', '/');
	}

	private String removepackage(String path,String packageName){
		int cnt=1;

		for (int i = 0; i < packageName.length();i++){

			if (packageName.charAt(i) == '.')
				cnt++;
		}
		int i;
		// Walks back from the end of the path, dropping one separator per package segment plus the file
		// name, so the result ends at the source root. For "a.b.C" cnt starts at 3.
		for (i = path.length()-1; i >=0 && cnt>=0;i--){
			if(path.charAt(i) == File.separatorChar)
				cnt--;
		}
		// For com.custom.detector.MyDetector cnt is 4, and
		// .../src/main/java/com/custom/detector/MyDetector.java is cut at the separator before
		// java, giving .../src/main.
		String s = path.substring(0 , i+1);

		StringBuilder sb = new StringBuilder(s);
		// The key-class list is read from resources/className.txt beside that root, with the
		// platform's separator.
		sb.append(File.separator + "resources" + File.separator + "className.txt") ;

		return sb.toString();
	}

}
