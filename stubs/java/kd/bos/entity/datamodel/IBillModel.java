package kd.bos.entity.datamodel;

/**
 * Stand-in for the host platform's bill data model.
 */
public interface IBillModel extends IDataModel {
}
