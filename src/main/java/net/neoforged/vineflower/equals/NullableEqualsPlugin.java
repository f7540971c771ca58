/*
 * Adds an annotation to the parameter of equals(Object) overrides by registering one pass that
 * runs at the end of Java processing for each method. The pass returns false without changes when
 * the option is off, when the method is not equals with the exact Object-to-boolean descriptor,
 * when it is a hidden record equals, or when parameter 0 already carries an annotation whose class
 * name ends in /Nullable. Type annotations and parameter annotations, both visible and invisible,
 * are scanned by one generic helper. Otherwise it appends the configured annotation to the
 * method's visible parameter annotations and returns true.
 */
package net.neoforged.vineflower.equals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.java.decompiler.api.java.JavaPassLocation;
import org.jetbrains.java.decompiler.api.java.JavaPassRegistrar;
import org.jetbrains.java.decompiler.api.plugin.Plugin;
import org.jetbrains.java.decompiler.api.plugin.PluginOptions;
import org.jetbrains.java.decompiler.api.plugin.pass.NamedPass;
import org.jetbrains.java.decompiler.main.DecompilerContext;
import org.jetbrains.java.decompiler.modules.decompiler.RecordHelper;
import org.jetbrains.java.decompiler.modules.decompiler.exps.AnnotationExprent;
import org.jetbrains.java.decompiler.modules.decompiler.exps.TypeAnnotation;
import org.jetbrains.java.decompiler.struct.StructMethod;
import org.jetbrains.java.decompiler.struct.attr.StructAnnotationParameterAttribute;
import org.jetbrains.java.decompiler.struct.attr.StructGeneralAttribute;
import org.jetbrains.java.decompiler.struct.attr.StructTypeAnnotationAttribute;
import org.jetbrains.java.decompiler.util.Key;
import org.jetbrains.java.decompiler.util.Pair;

public class NullableEqualsPlugin implements Plugin {
    private static final String EQUALS_NAME = "equals";
    /**
     * Exact JVM descriptor: one Object parameter and a boolean return, so overloads such as
     * equals(Foo) are not matched.
     */
    private static final String EQUALS_DESC = "(Ljava/lang/Object;)Z";
    /**
     * Detection is by suffix, so a Nullable annotation from any package counts as present, not
     * only the configured type.
     */
    private static final String NULLABLE_SUFFIX = "/Nullable";

    @Override
    public String id() {
        return "neoforge-vineflower-nullable-equals";
    }

    @Override
    public String description() {
        return "Add Nullable annotation to parameter of Object#equals() overrides";
    }

    @Override
    public void registerJavaPasses(JavaPassRegistrar registrar) {
        registrar.register(JavaPassLocation.AT_END, new NamedPass(id(), ctx -> {
            // The default "1" makes this true unless the option is turned off.
            if (!DecompilerContext.getOption(NullableEqualsOptions.NULLABLE_EQUALS)) {
                return false;
            }

            final StructMethod mt = ctx.getMethod();

            if (!mt.getName().equals(EQUALS_NAME) || !mt.getDescriptor().equals(EQUALS_DESC)) {
                return false;
            }

            // Record components are non-null only for records, so the hidden-method check runs
            // only for record classes.
            if (ctx.getEnclosingClass().getRecordComponents() != null) {
                // Don't touch the equals() methods inserted for records
                if (RecordHelper.isHiddenRecordMethod(ctx.getEnclosingClass(), ctx.getMethod(), ctx.getRoot())) {
                    return false;
                }
            }

            // All four attribute kinds are checked so that an existing Nullable of any retention
            // or form prevents adding a duplicate.
            if (hasNullableTypeAnnotation(mt, StructGeneralAttribute.ATTRIBUTE_RUNTIME_VISIBLE_TYPE_ANNOTATIONS)) {
                return false;
            }

            if (hasNullableTypeAnnotation(mt, StructGeneralAttribute.ATTRIBUTE_RUNTIME_INVISIBLE_TYPE_ANNOTATIONS)) {
                return false;
            }

            if (hasNullableParameterAnnotation(mt, StructGeneralAttribute.ATTRIBUTE_RUNTIME_VISIBLE_PARAMETER_ANNOTATIONS)) {
                return false;
            }

            if (hasNullableParameterAnnotation(mt, StructGeneralAttribute.ATTRIBUTE_RUNTIME_INVISIBLE_PARAMETER_ANNOTATIONS)) {
                return false;
            }

            // The new annotation always goes into the runtime-visible attribute, which is created
            // and stored on the method if absent.
            StructAnnotationParameterAttribute paramAnnotations = mt.getAttribute(StructGeneralAttribute.ATTRIBUTE_RUNTIME_VISIBLE_PARAMETER_ANNOTATIONS);
            if (paramAnnotations == null) {
                paramAnnotations = new StructAnnotationParameterAttribute();
                mt.getAttributes().put(StructGeneralAttribute.ATTRIBUTE_RUNTIME_VISIBLE_PARAMETER_ANNOTATIONS, paramAnnotations);
            }

            // A freshly created attribute may hold no list yet, so one is created and attached for
            // the single parameter.
            List<List<AnnotationExprent>> annotations = paramAnnotations.getParamAnnotations();
            if (annotations == null) {
                annotations = new ArrayList<>(1);
                paramAnnotations.setParamAnnotations(annotations);
            }

            List<AnnotationExprent> firstParamAnnotations;

            // Index 0 is the only parameter; an empty outer list gets a new inner list for it,
            // otherwise the existing first list is reused.
            if (annotations.isEmpty()) {
                firstParamAnnotations = new ArrayList<>(1);
                annotations.add(firstParamAnnotations);
            } else {
                firstParamAnnotations = annotations.getFirst();
            }

            final String annoType = (String) DecompilerContext.getProperty(NullableEqualsOptions.NULLABLE_TYPE);

            // Appended after any annotations already on the parameter, mutating the method's
            // attribute in place.
            firstParamAnnotations.add(new AnnotationExprent(annoType, List.of(), List.of()));
            return true;
        }));
    }

    /**
     * Type annotations form one flat list, so entries are filtered by target type METHOD_PARAMETER
     * and parameter index 0, and each entry yields its single annotation.
     */
    private static boolean hasNullableTypeAnnotation(StructMethod mt, Key<StructTypeAnnotationAttribute> key) {
        return hasNullableAnnotation(
            mt,
            key,
            StructTypeAnnotationAttribute::getAnnotations,
            (idx, anno) -> anno.getTargetType() == TypeAnnotation.METHOD_PARAMETER && anno.getIndex() == 0,
            anno -> Stream.of(anno.getAnnotation())
        );
    }

    /**
     * Parameter annotations are a list per parameter, so only position 0 is kept and its inner
     * list is streamed.
     */
    private static boolean hasNullableParameterAnnotation(StructMethod mt, Key<StructAnnotationParameterAttribute> key) {
        return hasNullableAnnotation(
            mt,
            key,
            StructAnnotationParameterAttribute::getParamAnnotations,
            (idx, ignored) -> idx == 0,
            Collection::stream
        );
    }

    /**
     * Returns true if a nullable annotation is found in a parameter of the `equals()` method.
     */
    private static <ATTR extends StructGeneralAttribute, ENTRY> boolean hasNullableAnnotation(
        StructMethod mt,
        Key<ATTR> key,
        Function<ATTR, List<ENTRY>> listGetter,
        BiPredicate<Integer, ENTRY> entryFilter,
        Function<ENTRY, Stream<AnnotationExprent>> entryToAnno
    ) {
        final ATTR attr = mt.getAttribute(key);
        if (attr == null) {
            return false;
        }

        final List<ENTRY> entries = listGetter.apply(attr);
        // A missing or empty list means there is nothing to find.
        if (entries == null || entries.isEmpty()) {
            return false;
        }

        // The position is passed to the filter because parameter-annotation lists are positional,
        // while type annotations carry their own index.
        for (int i = 0; i < entries.size(); i++) {
            final ENTRY entry = entries.get(i);

            if (entryFilter.test(i, entry)) {
                // For example, a class name "a/b/Nullable" matches, but "a/b/NullableDecl" does
                // not.
                boolean hasNullable = entryToAnno.apply(entry)
                    .anyMatch(anno -> anno.getClassName().endsWith(NULLABLE_SUFFIX));
                if (hasNullable) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public PluginOptions getPluginOptions() {
        // Pairs the options interface, whose annotated constants describe each option, with the
        // method that registers their defaults.
        return () -> Pair.of(NullableEqualsOptions.class, NullableEqualsOptions::addDefaults);
    }
}
