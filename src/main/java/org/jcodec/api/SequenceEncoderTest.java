/*
 * Class declaring no fields, methods or test cases.
 */
package org.jcodec.api;

public class SequenceEncoderTest {
}
