/*
 * Empty interface that declares no methods; nothing in it constrains implementers.
 */
package org.norredex;

public interface IAccount {
}
