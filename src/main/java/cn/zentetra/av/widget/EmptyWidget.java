/*
 * A class with no fields or methods.
 */
package cn.zentetra.av.widget;

public class EmptyWidget {
}
