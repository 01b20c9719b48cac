// Test app "hello" served by the CAS host stand-in (ProtaSpaceStub).
document.getElementById('greeting').textContent = 'Hello from ' + location.pathname.split('/')[2];
