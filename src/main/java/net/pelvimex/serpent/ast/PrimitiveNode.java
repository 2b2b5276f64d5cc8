/*
 * Wraps one value of type T as a serpent AST leaf. Equality and hash follow the wrapped value, and
 * toString renders the value as a Python literal, so subclasses need only supply the visitor
 * dispatch through accept.
 */
package net.pelvimex.serpent.ast;

import java.util.Objects;

import net.razorvine.serpent.ast.INode;
import net.razorvine.serpent.ast.INodeVisitor;

/**
 * abstract class for primitive (non container) nodes
 */
public abstract class PrimitiveNode<T> implements INode, Comparable<T> {
	
	public T value;

	public PrimitiveNode(T value) {
		this.value = value;
	}
	
	@Override
	public int hashCode() {
		// A null value hashes to 0, which matches equals treating two null-valued nodes as equal.
		return this.value!=null? this.value.hashCode() : 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Any PrimitiveNode counts, whatever its subclass, so two different subclasses holding
		// equal values compare equal.
		if(obj instanceof PrimitiveNode)
			return Objects.equals(this.value, ((PrimitiveNode) obj).value);
		return false;
	}
	
	public boolean equals (PrimitiveNode<T> obj) {
		return Objects.equals(this.value, obj.value);
	}

	@Override
	public int compareTo(T o) {
		return 0;
	}
	
	@Override
	public String toString() {
		if(value instanceof String) {
			// encode as a Python string
			StringBuilder str=new StringBuilder();
			str.append("'");
			// Each char is escaped on its own inside single quotes; for example it's becomes
			// 'it\'s', and a tab becomes the two characters \t.
			for(char c: ((String) value).toCharArray()) {
				switch(c) {
				case '\n':
					str.append("\\n");
					break;
				case '\r':
					str.append("\\r");
					break;
				case '\f':
					str.append("\\f");
					break;
				case '\t':
					str.append("\\t");
					break;
				case '\b':
					str.append("\\b");
					break;
				case '\\':
					str.append("\\\\");
					break;
				case '\'':
					str.append("\\'");
					break;
				default:
					str.append(c);
				}
			}
			str.append("'");
			return str.toString();
		}
		else if(value instanceof Boolean) {
			return ((Boolean)value).equals(Boolean.TRUE)? "True" : "False";
		} else if(value instanceof Float || value instanceof Double) {
			String str = value.toString();
			// A float-type value whose text has no point or exponent gets ".0" appended, so it
			// reads back as a Python float rather than an int.
			if (str.indexOf('.') <= 0 && str.indexOf('e') <= 0 && str.indexOf('E') <= 0) {
				// if it looks like an integer, add a '.0'
				// (because it was a float-type primitive to begin with)
				str += ".0";
			}
			return str;
		} 
		else {
			return value.toString();
		}
	}
	
	public abstract void accept(INodeVisitor visitor);
}
