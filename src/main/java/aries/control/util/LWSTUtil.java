package aries.control.util;

import aries.base.config.ConfigCache;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.CodeSizeEvaluator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Patches runtime classes so that chosen methods first call LWSTHook.trace. Each method reads a
 * class file and returns the patched class file.
 */
public final class LWSTUtil {

	public static byte[] patchForMap(InputStream is) throws IOException {
		return patch(is, "put");
	}

	public static byte[] patchForCollection(InputStream is) throws IOException {
		return patch(is, "add");
	}

	/**
	 * Patches the constructors, close, and read when input is true or write when it is false.
	 */
	public static byte[] patchForFileInputStream(InputStream is, boolean input) throws IOException {
		return patch(is, "<init>", "close", input ? "read" : "write");
	}

	public static byte[] patchForSocket(InputStream is) throws IOException {
		return patch(is, "connect", "close");
	}

	public static byte[] patchForXmlDomParser(InputStream is) throws IOException {
		return patch(is, "parse");
	}

	public static byte[] patchForXmlSaxParser(InputStream is) throws IOException {
		return patch(is, "parse");
	}

	public static byte[] patchForContext(InputStream is) throws IOException {
		return patch(is, "lookup");
	}

	public static byte[] patchForThread(InputStream is) throws IOException {
		return patch(is, "start");
	}

	/**
	 * Inserts the trace call at the start of each method of the given names (in a constructor,
	 * after the super or this call). Abstract and native methods, methods whose code size is out
	 * of bci_method_min_size..bci_method_max_size, and classes over bci_class_max_size bytes stay
	 * as they are.
	 */
	private static byte[] patch(InputStream is, String... methods) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead;
		while((bytesRead = is.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);
		}
		byte[] classFile = out.toByteArray();
		if(classFile.length > ConfigCache.getInt("bci_class_max_size", Integer.MAX_VALUE)) {
			return classFile;
		}
		final int minSize = ConfigCache.getInt("bci_method_min_size", 0);
		final int maxSize = ConfigCache.getInt("bci_method_max_size", Integer.MAX_VALUE);
		final List<String> names = Arrays.asList(methods);
		final ClassReader reader = new ClassReader(classFile);

		// first pass: name and descriptor of each method to patch
		final HashSet<String> chosen = new HashSet<String>();
		reader.accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, final String name, final String desc, String signature,
					String[] exceptions) {
				if(!names.contains(name) || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
					return null;
				}
				return new CodeSizeEvaluator(Opcodes.ASM9, null) {
					@Override
					public void visitEnd() {
						if(getMaxSize() >= minSize && getMaxSize() <= maxSize) {
							chosen.add(name + desc);
						}
					}
				};
			}
		}, 0);

		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if(!chosen.contains(name + desc)) {
					return mv;
				}
				return new AdviceAdapter(Opcodes.ASM9, mv, access, name, desc) {
					@Override
					protected void onMethodEnter() {
						visitLdcInsn(reader.getClassName());
						visitLdcInsn(getName());
						visitMethodInsn(INVOKESTATIC, "aries/control/util/LWSTHook", "trace",
								"(Ljava/lang/String;Ljava/lang/String;)V", false);
					}
				};
			}
		}, ClassReader.EXPAND_FRAMES); // AdviceAdapter needs expanded frames
		return writer.toByteArray();
	}
}
