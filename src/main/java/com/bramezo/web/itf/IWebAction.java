/*
 * Contract for a service action: a single execute step that receives the request event.
 */
package com.bramezo.web.itf;

import com.bramezo.web.utils.ActionEvent;

public interface IWebAction
{
	public void execute(ActionEvent event) throws Exception;
}
