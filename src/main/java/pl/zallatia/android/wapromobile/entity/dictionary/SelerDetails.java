/*
 * Seller details that live in app preferences rather than in a repository table. The constructor
 * loads every field from SelerPref, the setters change only the in-memory copy, and persist writes
 * all fields back and saves. Changes made through setters are lost unless persist runs. Unlike the
 * other entity elements here, it keeps no static Entity, so the caller supplies one.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import pl.zallatia.android.wapromobile.Application;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.utils.preferences.SelerPref;

/**
 * Seller of the company (the person who sells), kept in the seller preferences.
 */
public class SelerDetails extends BasePersistanceEntityElement {
	private String _selerName;
	private String _surname;
	private String _nip;
	private String _street;
	private String _locumNumber;
	private String _name;
	private String _postalCode;
	private String _city;
	private String _phone;
	private String _fax;
	private String _email;
	private boolean _isSaleInAsseco;

	/**
	 * Reading happens at construction, so an instance reflects the preferences as they were then
	 * and does not see later preference changes.
	 */
	public SelerDetails(final Entity entity) {
		super(entity);
		final SelerPref pref = pref();
		_selerName = pref.getSelerName();
		_surname = pref.getSurname();
		_nip = pref.getNip();
		_street = pref.getStreet();
		_locumNumber = pref.getLocumNumber();
		_name = pref.getName();
		_postalCode = pref.getPostalCode();
		_city = pref.getCity();
		_phone = pref.getPhone();
		_fax = pref.getFax();
		_email = pref.getEmail();
		_isSaleInAsseco = pref.isSaleInAsseco();
	}

	/**
	 * A fresh SelerPref over the application context is made on each call, so the constructor and
	 * persist each work on their own preference object.
	 */
	private static SelerPref pref() {
		return new SelerPref(Application.getInstance().getApplication());
	}

	@Override
	public void persist() {
		// Every field is written, including ones never changed, so persist overwrites all stored
		// seller values with this object's state.
		final SelerPref pref = pref();
		pref.setSelerName(_selerName);
		pref.setSurname(_surname);
		pref.setNip(_nip);
		pref.setStrret(_street);
		pref.setLocumNuber(_locumNumber);
		pref.setName(_name);
		pref.setPostalCode(_postalCode);
		pref.setCity(_city);
		pref.setPhone(_phone);
		pref.setFax(_fax);
		pref.setEmail(_email);
		pref.setIsSaleInAsseco(_isSaleInAsseco);
		// Save comes last, after every field has been set on the preference object.
		pref.Save();
	}

	public String getSelerName() {
		return _selerName;
	}

	public void setSelerName(final String value) {
		_selerName = value;
	}

	public String getSurname() {
		return _surname;
	}

	public void setSurname(final String value) {
		_surname = value;
	}

	public String getNip() {
		return _nip;
	}

	public void setNip(final String value) {
		_nip = value;
	}

	public String getStreet() {
		return _street;
	}

	public void setStreet(final String value) {
		_street = value;
	}

	public String getLocumNumber() {
		return _locumNumber;
	}

	public void setLocumNumber(final String value) {
		_locumNumber = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public String getPostalCode() {
		return _postalCode;
	}

	public void setPostalCode(final String value) {
		_postalCode = value;
	}

	public String getCity() {
		return _city;
	}

	public void setCity(final String value) {
		_city = value;
	}

	public String getPhone() {
		return _phone;
	}

	public void setPhone(final String value) {
		_phone = value;
	}

	public String getFax() {
		return _fax;
	}

	public void setFax(final String value) {
		_fax = value;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(final String value) {
		_email = value;
	}

	public boolean isSaleInAsseco() {
		return _isSaleInAsseco;
	}

	/**
	 * Takes a boxed Boolean and stores null as false, so the getter then returns false;
	 * Boolean.TRUE gives true.
	 */
	public void setisSaleInAsseco(final Boolean value) {
		_isSaleInAsseco = value != null && value;
	}
}
