/*
 * Abstract base for actions; subclasses supply execute from IWebAction.
 */
package com.bramezo.web.utils;

import com.bramezo.web.itf.IWebAction;

public abstract class Action implements IWebAction
{

}
