/*
 * Signs in with the given credentials. The constructor stores the username, password and token and
 * marks the operation cancelable. postConstruct makes the library model its owner, and doWork
 * passes the three values to the authentication provider.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;

public class SignIn extends Operation<Void>
{	
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject LibraryModel _libraryModel;
		
	private String _username;
	private String _password;
	private String _token;

	protected SignIn(String username, String password, String token) 
	{
		super(true);
		
		_username = username;
		_password = password;
		_token = token;
		
		_isCancelable = true; 
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// Runs after the inherited setup and needs _libraryModel to be injected already.
		setOwner(_libraryModel);
	}
	
	@Override
	protected void doWork() throws Throwable
	{		
		// Any throwable from authenticate passes straight out of doWork.
		_authenticationProvider.authenticate(_username, _password, _token);
	}
}
