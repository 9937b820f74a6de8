// Stand-in for the missing framework: the context that records are created in.
package org.flasck.jvm;

public interface FLEvalContext {
}
