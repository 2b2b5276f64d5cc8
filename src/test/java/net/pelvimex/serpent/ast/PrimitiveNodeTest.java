/*
 * Checks, through a minimal subclass, that PrimitiveNode renders string, boolean and numeric
 * values as Python literal text, and that it bases equality and hashing on the wrapped value
 * alone.
 */
package net.pelvimex.serpent.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import net.razorvine.serpent.ast.INodeVisitor;
import net.razorvine.serpent.ast.StringNode;

public class PrimitiveNodeTest {

    /** A node as a library's caller writes one: it hands itself to the visitor as serpent's own node. */
    static class ValueNode<T> extends PrimitiveNode<T> {
        ValueNode(T value) {
            super(value);
        }

        @Override
        public void accept(INodeVisitor visitor) {
            // Passes its literal text on as a StringNode, so a visitor sees the rendered form
            // rather than the raw value.
            visitor.visit(new StringNode(toString()));
        }
    }

    @Test
    public void stringsAreWrittenAsEscapedPythonLiterals() {
        // Quotes are single. The quote, newline, backslash and tab inside are escaped, which is
        // why the expected Java text holds doubled backslashes.
        assertEquals("'it\\'s\\na \\\\ b\\t'", new ValueNode<>("it's\na \\ b\t").toString());
        // Non-ASCII characters pass through unescaped.
        assertEquals("'caf\u00e9'", new ValueNode<>("caf\u00e9").toString());
    }

    @Test
    public void booleansAndFloatsAreWrittenAsPythonLiterals() {
        assertEquals("True", new ValueNode<>(true).toString());
        assertEquals("False", new ValueNode<>(false).toString());
        assertEquals("1.5", new ValueNode<>(1.5).toString());
        // Large doubles keep Java's exponent form, and a float prints the way a double does.
        assertEquals("1.0E10", new ValueNode<>(1.0e10).toString());
        assertEquals("2.0", new ValueNode<>(2.0f).toString());
        assertEquals("42", new ValueNode<>(42).toString());
    }

    @Test
    public void equalityAndHashFollowTheValue() {
        ValueNode<String> a = new ValueNode<>("x");
        ValueNode<String> b = new ValueNode<>("x");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new ValueNode<>("y"));
        assertFalse(a.equals("x"));
        // A null value hashes to 0 instead of throwing.
        assertEquals(0, new ValueNode<String>(null).hashCode());

        Set<PrimitiveNode<?>> set = new HashSet<>();
        set.add(a);
        set.add(b);
        set.add(new ValueNode<>(1));
        // a and b collapse into one entry, while the Integer node stays separate.
        assertEquals(2, set.size());
    }
}
