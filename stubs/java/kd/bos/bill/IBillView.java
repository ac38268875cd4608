package kd.bos.bill;

import kd.bos.form.IFormView;

/**
 * Stand-in for the host platform's bill view.
 */
public interface IBillView extends IFormView {
}
