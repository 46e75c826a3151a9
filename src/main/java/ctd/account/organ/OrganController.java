/*
 * Holds Organ objects through an OrganLocalLoader and finds management units inside them. Both
 * static lookups use the shared instance, which every constructor call replaces. Both throw
 * ControllerException with code 404 when organId is empty or when the organ or the unit is not
 * found.
 */
package ctd.account.organ;

import ctd.accredit.ManageUnit;
import ctd.controller.exception.ControllerException;
import ctd.controller.support.AbstractController;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * 机构controller
 */
public class OrganController extends AbstractController<Organ> {
	private static OrganController instance;
	public OrganController() {
		super();
		this.setLoader(new OrganLocalLoader());
		instance = this;
	}
	public static OrganController instance(){
		if(instance==null)
			instance = new OrganController();
		return instance;
	}
	
	/**
	 * 返回机构中的某个部门,并且包含判断该部门是否存在
	 * @param id 部门id
	 * @param organId 所属机构id
	 * @throws ControllerException
	 */
	public static ManageUnit lookupManageUnit(String id,String organId) throws ControllerException {
		ManageUnit target = null;
		if(StringUtils.isEmpty(organId))
			throw new ControllerException(404,"organId is empty");
		// Everything after the first dot of organId is compared with id. For organId "a.b" and id
		// "b" the id names the organ itself, so the organ is returned without a lookup inside it.
		// If organId has no dot the tail is empty.
		String tail = StringUtils.substringAfter(organId, ".");
		if(!tail.equals(id)){
			Organ organ = instance().get(organId);
			if(organ==null)
				throw new ControllerException(404,"Organ["+organId+"] not exist");
			target = organ.lookup(id);
		}else 
			target = instance().get(organId);
		if(target==null){
			throw new ControllerException(404,"ManageUnit["+id+"] not exist");
		}
		return target;
	}
	
	/**
	 * 找到机构下管理单位对应的子管理单位
	 * @param organCode 子管理单位代码
	 * @param organId 所属机构id
	 * @throws ControllerException
	 */
	public static ManageUnit findManageUnitByOrganCode(String organCode,String organId) throws ControllerException {
		ManageUnit target = null;
		if(StringUtils.isEmpty(organId))
			throw new ControllerException(404,"organId is empty");
		Organ organ = instance().get(organId);
		if(organ==null)
			throw new ControllerException(404,"Organ["+organId+"] not exist");
		// The organ's own ref is checked first. After that each mapped unit is checked in the
		// map's iteration order, and the first one with a matching ref is returned.
		if (organCode.equals(organ.getRef())) {
			target = organ;
		}else {
			Iterator<?> it = organ.mappings().values().iterator();
			while (it.hasNext()) {
				ManageUnit unit = (ManageUnit) it.next();
				if(organCode.equals(unit.getRef())){
					target = unit;
					break;
				}
			}
		}
		if(target==null){
			throw new ControllerException(404,"ManageUnit[@ref="+organCode+"] not exist");
		}
		return target;
	}
}
